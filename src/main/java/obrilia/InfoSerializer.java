/*
 * Writes and reads two line-based text formats over byte streams, encoding output as UTF-8, and a
 * Monitor counts one step per entry. Function infos are written as
 * "address:options:callTargets:extras:ranges" lines. They are read back into a TreeMap keyed by
 * CodeAddress, after which a second pass links each call target to its callers. Block infos are
 * written as "index:type:range" lines keyed by an integer index. Both formats write ranges as
 * "start+count", and a reader throws on a line with the wrong number of fields.
 */
package obrilia;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

import lombok.SneakyThrows;

public class InfoSerializer {
	@SneakyThrows
	public void writeFunctionInfos(SortedMap<CodeAddress, ContextHolder> callSites, OutputStream os) {
		Monitor monitor = MonitorProvider.getFactory().newMonitor("Write function infos", callSites.size());
		for(Map.Entry<CodeAddress, ContextHolder> e : callSites.entrySet()) {
			monitor.addBytes(1);
			CodeAddress addr = e.getKey();
			ContextHolder info = e.getValue();
			StringBuilder line = new StringBuilder();
			line.append(addr.toString()).append(":");
			// Options are joined with commas, while call targets and extras are joined with
			// spaces, matching how the reader splits each field.
			line.append(String.join(",", joinList(info.options.toList()))).append(":");
			line.append(String.join(" ", joinList(info.options.callTargets))).append(":");
			line.append(String.join(" ", joinList(info.extras))).append(":");
			for (Range range : info.items) {
				line.append(formatRange(range)).append(" ");
			}
			// Removes the trailing space after the last range. With no ranges the ':' is kept,
			// so the ranges field is written empty.
			if (!info.items.isEmpty()) {
				line.deleteCharAt(line.length() - 1);
			}
			line.append("\n");
			os.write(line.toString().getBytes(StandardCharsets.UTF_8));
		}
		monitor.finish();
	}

	private String formatRange(Range range) {
		return range.getStart() + "+" + range.getCount();
	}

	/**
	 * Converts each element through string concatenation, so a null element becomes "null".
	 */
	private List joinList(Collection intPairs) {
		List res = new ArrayList();
		for (Object intPair : intPairs) {
			res.add("" + intPair);
		}
		return res;
	}

	public SortedMap<CodeAddress, ContextHolder> readFunctionInfos(InputStream is) {
		List<String> lines = FileUtils.readLines(is, (Function<String, String>) s1 -> s1);
		Monitor monitor = MonitorProvider.getFactory().newMonitor("Read function infos", lines.size());
		// Key ordering follows CodeAddress.compareTo, and a later line with an equal key replaces
		// the earlier one.
		SortedMap<CodeAddress, ContextHolder> res = new TreeMap<>();
		for(String line : lines) {
			monitor.addBytes(1);
			// A negative limit keeps trailing empty strings, so an empty last field still passes
			// the five-part check.
			String[] parts = line.split(":", -1);
			if(parts.length != 5) {
				throw new RuntimeException("Got '" + line + "' with " + Arrays.toString(parts));
			}
			ContextHolder info = new ContextHolder();
			CodeAddress addr = AddressFactory.parse(parts[0]);
			info.options = parseSet(parts[1]);
			info.options.callTargets.addAll(parseAddresses(parts[2]));
			info.extras = parseIntList(parts[3]);
			info.items = parseRanges(parts[4]);
			res.put(addr, info);
		}
		monitor.finish();

		// Runs only after every line has been read, so a caller that appears before its target is
		// still linked. Targets with no line of their own are skipped.
		for(Map.Entry<CodeAddress, ContextHolder> e : res.entrySet()) {
			for(CodeAddress target : e.getValue().options.callTargets) {
				ContextHolder callTargetInfos = res.get(target);
				if(callTargetInfos == null) {
					continue;
				}
				// The calling entry's address is added to the target's calleeNames set.
				callTargetInfos.options.calleeNames.add(e.getKey());
			}
		}
		return res;
	}

	private List parseIntList(String s) {
		List res = new ArrayList();
		// An empty field yields [""] and parseInt would throw, so it is read as an empty list.
		if(s.isEmpty()) {
			return res;
		}
		for (String part : s.split(" ")) {
			res.add(Integer.parseInt(part));
		}
		return res;
	}

	private Collection parseAddresses(String s) {
		List res = new ArrayList();
		if(s.isEmpty()) {
			return res;
		}
		for(String x : s.split(" ")) {
			res.add(AddressFactory.parse(x));
		}
		return res;
	}

	private InsnStats parseSet(String s) {
		List res = new ArrayList();
		// Each comma-separated option must parse as an int, or parseInt throws.
		for (String part : s.split(",")) {
			res.add(Integer.parseInt(part));
		}
		return InsnStats.fromList(res);
	}

	private List parseRanges(String s) {
		List res = new ArrayList();
		if(s.isEmpty()) {
			return res;
		}
		for (String part : s.split(" ")) {
			res.add(parseRange(part));
		}
		return res;
	}

	private Range parseRange(String r) {
		// The '+' sits in a character class because a bare "+" is a regex quantifier. For example,
		// "4096+16" gives start 4096 and count 16.
		String[] parts = r.split("[+]");
		assert(parts.length == 2);
		Range range = new Range(Long.parseLong(parts[0]),
						  Long.parseLong(parts[1]));

		return range;
	}

	@SneakyThrows
	public void writeBlockInfos(SortedMap<Integer, SpecEntry> blockInfos, OutputStream os) {
		Monitor monitor = MonitorProvider.getFactory().newMonitor("Write block infos", blockInfos.size());
		for (Map.Entry<Integer, SpecEntry> e : blockInfos.entrySet()) {
			monitor.addBytes(1);
			Integer index = e.getKey();
			SpecEntry specMatch = e.getValue();
			os.write((index + ":" + specMatch.type + ":" + formatRange(specMatch.range) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		monitor.finish();
	}

	public SortedMap<Integer, SpecEntry> readBlockInfos(InputStream is) {
		List<String> lines = FileUtils.readLines(is, (Function<String, String>) s1 -> s1);
		Monitor monitor = MonitorProvider.getFactory().newMonitor("Read block infos", lines.size());
		SortedMap<Integer, SpecEntry> res = new TreeMap<>();
		for(String line : lines) {
			monitor.addBytes(1);
			// Without a limit, split drops trailing empty strings, so a line whose last field is
			// empty fails the three-part check.
			String[] parts = line.split(":");
			if(parts.length != 3) {
				throw new RuntimeException("Got '" + line + "' with " + Arrays.toString(parts));
			}

			int index = Integer.parseInt(parts[0]);
			CodeAddress address = AddressFactory.parse(parts[1]);
			Range range = parseRange(parts[2]);
			SpecEntry match = new SpecEntry(index, address, range);
			// If an index appears more than once, the last line for it is kept.
			res.put(index, match);
		}
		monitor.finish();

		return res;

	}

}
