package obrilia;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Checks exec order and sharing
 */
public class ProfileGraph {
	private static final boolean verbose = true;
	private static final boolean strict = false;
	/**
	 * Start of the string pointer table, whose entries lie 4 bytes apart. createSubroutine maps
	 * addresses inside it to indices into strings.
	 */
	private static final int codeBase = 0x6e1b0;

	protected final static Log log = Log.get(FlowGraph.class);
	private final AsmDecompiler program;
	private final ProgramData symbols;
	private String[] strings;
	private Map<CodeAddress,VariableAccess> variables;
	private List<CallEdge> edges;
	private final MethodCache functions;
	private Map<CodeAddress, Subroutine> blocks;

	public ProfileGraph(AsmDecompiler decompiler) {
		this.program = Objects.requireNonNull(decompiler);
		this.functions = decompiler.getLineCache();
		this.symbols = decompiler.getFunctionTable();
	}

	public void analyze() {
		// No string table belongs to the loaded program; it must be set before buildFunctions,
		// because createSubroutine indexes this.strings.
		this.strings = new String[0];
		this.variables = collectSymbols();
		verifySymbols(this.variables);

		// buildFunctions must come first, because buildCallEdges walks blocks. Its scan also adds
		// globals found in operands to variables.
		this.blocks = buildFunctions();
		this.edges = buildCallEdges();
	}

	public void reset() {
	}

	private String describeAccesses() {
		StringBuilder b = new StringBuilder();
		// The TreeSet orders the entries by address, so the output is sorted whatever the HashMap
		// order.
		for (CodeAddress caddr : new TreeSet<>(variables.keySet())) {
			VariableAccess var = variables.get(caddr);
			b.append(caddr).append(": ").append(var.name).append("\n");
			if (!var.readers.isEmpty())
				b.append("  read:  ").append(StringUtil2.join(var.readers, ", ")).append("\n");
			if (!var.writers.isEmpty())
				b.append("  write: ").append(StringUtil2.join(var.writers, ", ")).append("\n");
		}
		return b.toString();
	}

	private Map<CodeAddress,VariableAccess> collectSymbols() {
		Map<CodeAddress,VariableAccess> map = new HashMap<>();
		// Each symbol's timestamp is turned into an address, and a later symbol with the same
		// address replaces an earlier one.
		for (TimedOrigin e : program.getFunctionTable().getSymbols()) {
			map.put(AddressFactory.of(e.getTimestamp()), new VariableAccess(e.getOriginName()));
		}
		return map;
	}

	private void verifySymbols(Map<CodeAddress, VariableAccess> variables) {
		for (CodeAddress caddr : new TreeSet<>(variables.keySet())) {
		}
	}

	@SneakyThrows
	private String[] readStringTable(String pak) {
		List<String> strings = new ArrayList<>();
		FileInputStream fin = new FileInputStream(pak);
		try {
			DataInputStream fin2 = new DataInputStream(fin);
			try {
				String line;
				// Strings end at a NUL byte. A final run of bytes with no terminator is dropped:
				// bytes 'a','b',0,'c' yield only the quoted "ab".
				while ((line = readString(fin2)) != null) {
					strings.add(StringUtil2.quote(line));
				}
			} finally {
				FileUtils.closeQuietly(fin2);
			}
		} finally {
			FileUtils.closeQuietly(fin);
		}
		String[] array;
		array = strings.toArray(new String[strings.size()]);
		return array;
	}

	@Nullable
	@SneakyThrows
	private String readString(DataInputStream fin) {
		StringBuilder bldr = new StringBuilder();
		while (true) {
			int s = fin.read();
			if (s == -1)
				return null; // EOF
			if (s == 0)
				return bldr.toString();
			// Each byte becomes the char with the same code, from 0 to 255.
			bldr.append((char) s);
		}
	}

	private List<CallEdge> buildCallEdges() {
		List<CallEdge> edges = new ArrayList<>();

		for (Map.Entry<CodeAddress, Subroutine> e : blocks.entrySet()) {
			Subroutine edge = e.getValue();
			assert edge != null : e.getKey();
			// Each target of each call line adds one edge, plus one name to the callee list and
			// one to the caller list, so repeated calls produce duplicates. The assert expects
			// every target to be a key in blocks.
			for (AsmLine k : edge.instructions) {
				if (k.getKind().isCall()) {
					for (CodeAddress dest : k.getTargets()) {
						edges.add(new CallEdge(e.getKey(), dest));
						Subroutine destPod = blocks.get(dest);
						assert destPod != null : "Missing " + dest;
						edge.callees.add(destPod.getName());
						destPod.callers.add(edge.getName());
					}
				}
			}
		}
		return edges;
	}

	/**
	 * Writes the call graph in Graphviz dot format and closes the writer.
	 */
	public void writeDot(PrintWriter out) {
		out.println("digraph prof {\n\tsize=\"12,8\"; ratio = fill;\n" +
				            "node [fontsize = \"140\"];\n");
		List<CodeAddress> entries = new ArrayList<>(blocks.keySet());
		entries.sort(Comparator.naturalOrder());
		// Node ids are positions in the address-sorted entries list, and the HashSet prints equal
		// edges once.
		Set<CallEdge> edgesUniq = new HashSet<>(edges);
		for (CodeAddress k : entries) {
			Subroutine pod = blocks.get(k);
			FunctionType symInfo = symbols.getOrCreateFunction(k, false);
			String name = symInfo.getName();

			// Library call names are deduplicated and sorted, then appended to the label on
			// separate lines after the instruction count.
			String libs = StringUtil2.join(new TreeSet<>(pod.libCalls), "<br/>");
			if (!libs.isEmpty()) libs = "<br/>"+libs;
			out.format("\"%d\" [label = <%s<br/>%d%s>];\n", entries.indexOf(k), name, pod.instructions.size(), libs);
		}
		for (CallEdge k : edgesUniq) {
			out.format("\t%d -> %d \n", entries.indexOf(k.from), entries.indexOf(k.to));
		}
		out.println("}");
		out.close();
	}

	public void flush() {
	}

	public String describeFunctions() {
		List<Subroutine> x = new ArrayList<>(blocks.values());
		// Rows are ordered by instruction count, smallest first. i is the position in that order,
		// not a stable id.
		x.sort(Comparator.comparing((Function<Subroutine, Integer>) subroutine -> subroutine.instructions.size()));

		StringBuilder b = new StringBuilder();
		b.append("Idx | StartID | StartAddr  | Lines | Blocks | Calls | shar.blcks | Name | Lib | Calls # Called\n");
		for (int i = 0; i < x.size(); i++) {
			Subroutine pod = x.get(i);
			String name = pod.function.getName();
			// Names that start with F0 are shown blank.
			if (name.startsWith("F0")) name = "";
			String lib = StringUtil2.join(new TreeSet<>(pod.libCalls), ", ");
			String calls = StringUtil2.join(new TreeSet<>(pod.callees), ", ");
			String called = StringUtil2.join(new TreeSet<>(pod.callers), ", ");
			b.append(String.format("%3d | 0x%s | %5d | %6d | %5s | %10s | %10s | %10s # %10s\n",
					i, pod.entry.addressHex(), pod.instructions.size(), pod.lineCount, pod.shared ? "***" : "", name, lib, calls, called));
			if (!pod.strings.isEmpty())
				b.append("  strings: ").append(StringUtil2.join(pod.strings, ", ")).append("\n");
			if (!pod.globalsRead.isEmpty())
				b.append("  globals read: ").append(StringUtil2.join(pod.globalsRead, ", ")).append("\n");
			if (!pod.globalsWritten.isEmpty())
				b.append("  globals write: ").append(StringUtil2.join(pod.globalsWritten, ", ")).append("\n");

		}
		return b.toString();
	}

	private Map<CodeAddress, Subroutine> buildFunctions() {
		Map<CodeAddress, Subroutine> map = new HashMap<>();
		MethodCacheData data = functions.load();
		for (CodeAddress k : data.getFunctionKeys()) {
			// Only plain addresses become subroutines. Each line is passed to the disassembler's
			// processTask before createSubroutine scans its mnemonic and operands.
			if (k.isPlain()) {
				List<AsmLine> instrs = data.getFunctionLines(k);
				for (AsmLine e : instrs)
					program.getDisassembler().processTask(e);
				Subroutine pod = createSubroutine(k, instrs);
				map.put(k, pod);
			}
		}
		return map;
	}

	private Subroutine createSubroutine(CodeAddress entry, List<AsmLine> list) {
		FunctionType func = program.getFunctionTable().getOrCreateFunction(entry, false);
		String name = func.getName();
		int count = 0;
		List<String> strings = new ArrayList<>();
		List<String> libCalls = new ArrayList<>();
		List<String> read = new ArrayList<>();
		List<String> write = new ArrayList<>();
		for (AsmLine k : list) {
			// count tallies call lines and is stored as the Subroutine's lineCount.
			if (k.getKind().isCall())
				count++;
			if ("LIBCALL".equals(k.mnemonic)) {
				libCalls.add(k.operands[0]);
			}
			for (String operand : k.operands) {
				// Only operands containing 0x6e or 0x6f are scanned for string references. The
				// text from the first 0x6 onward is stripped of (loc) and ], then split at +, so
				// each address term is parsed on its own.
				if (!operand.contains("0x6e") && !operand.contains("0x6f"))
					continue;
				operand = operand.substring(operand.indexOf("0x6")).replace("(loc)", "").replace("]", "");
				for (String substring : StringUtil2.split(operand, '+')) {
					if (!substring.contains("0x6"))
						continue;

					CodeAddress addr = AddressFactory.parse(substring);
					int len = this.strings.length;

					// Addresses inside the string pointer table map to string indices
					if ((addr.address >= codeBase) && (addr.address < (codeBase + 4 * len))) {
						// Entries are 4 bytes apart, so codeBase + 8 gives index 2. With the empty
						// table that analyze sets, len is 0 and no address matches.
						int idx = (int)((addr.address - codeBase) / 4);
						strings.add(this.strings[idx]);
					}
				}
			}
			// The first operand is recorded as a read into read, and the second as a write into
			// write.
			if (k.operands.length > 0)
				recordAccess(k.operands[0], read, variables, name, false);
			if (k.operands.length > 1)
				recordAccess(k.operands[1], write, variables, name, true);
		}
		Subroutine pod = new Subroutine(entry, list, count, func, libCalls);
		pod.strings = strings;
		pod.globalsRead = read;
		pod.globalsWritten = write;
		return pod;
	}

	private void recordAccess(String operand, List<String> read, Map<CodeAddress,VariableAccess> vars, String function, boolean write) {
		// Only operands that start with $ are considered. A bare $hex gives an absolute address,
		// $hex(a4) gives an a4-relative offset, and any other form leaves addr null, so nothing is
		// recorded.
		if (operand.startsWith("$")) {
			CodeAddress addr = null;
			if (operand.matches("\\$[0-9a-f]+")) {
				addr = AddressFactory.parse(operand.substring(1));
			}
			if (operand.endsWith("(a4)")) {
				if (operand.matches("\\$[0-9a-f]+\\(a4\\)")) {
					// An offset above 6164 sets addr to null and is ignored.
					CodeAddress addr2 = AddressFactory.parse(operand.substring(1).replace("(a4)", ""));
					// a4-relative offsets are mapped onto absolute addresses
					if (addr2.address <= 6164) {
						addr = AddressFactory.of(0x498c0 + addr2.address);
					} else
						addr = null;
				}
			}
			if (addr != null) {
				VariableAccess var = vars.get(addr);
				// An address not yet known gets a new entry named g plus the address text, so the
				// shared variables map grows during scanning.
				if (var == null) {
					String varName = 'g'+addr.toString();
					var = new VariableAccess(varName);
					vars.put(addr, var);
				}
				// The variable name and the function name are added on every access, so repeated
				// accesses repeat entries.
				read.add(var.name);
				if (write)
					var.writers.add(function);
				else
					var.readers.add(function);
			}
		}
	}
}
