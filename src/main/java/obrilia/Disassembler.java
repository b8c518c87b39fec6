package obrilia;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Processes a stream of lines disassembled from a binary image.
 * Splits the lines into chunks defined by jump targets.
 */
public class Disassembler {
	private final static Log log = Log.get(Disassembler.class);

	// ======= set by constructor =======
	private final CrossReferenceIndex source;
	private final List<Range> sections;
	private final Set<Long> jumpTargets;
	private final RangeIndex memory;
	private final int step;
	private final AbstractCallEmitter listener;

	// ====== stuff used during run ======================
	private int blockCounter;
	private SortedMap<Relocation, Boolean> refs; // map for verification
	
	
	public Disassembler(CrossReferenceIndex source, List<Range> sections, Set<Long> jumpTargets,
			AbstractCallEmitter listener) {
		this.source = source;
		this.sections = sections;
		this.jumpTargets = jumpTargets;
		this.memory= new RangeIndex(sections);
		this.step = source.size(); // step in bytes from one instruction to the next
		this.listener = listener;
	}

	/**
	 * Walks every section from start to limit; a decoded size of -1 aborts as end of input and any
	 * other non-positive size aborts as undecodable, since the walk could not advance.
	 */
	public void disassemble(MethodContext ctx, Consumer consumer) {
		LastValueConsumer output= new LastValueConsumer(consumer);
		long fullCount= 0;
		for(Range sec : sections)  
			fullCount+= sec.getCount();
		Monitor m= ctx.startMonitor("Disassemble "+FileUtils.humanReadableSize(fullCount), (int)fullCount);
		
		for (Range sec : sections) {
			long line = sec.getStart();
			int count;
			while (line < sec.getLimit()) {
				AsmLine stat = source.lookup(line);
				if (spansJumpTarget(stat, line)) {
					count = emitBlock(output, line);
				} else {
					// A line reaching past the mapped sections is replaced by a one-step "unknown"
					// line, so the walk resumes at the next aligned address.
					stat = unknownIfUndecodable(stat);
					count = stat.getSize();
					output.accept(stat);
				}
				if (count == -1) {
					throw new RuntimeException(String.format("Encountered EOF while decoding statement at 0x%06x", line));
				} else if (count <= 0) {
					throw new RuntimeException(String.format("Failed to decode statement at 0x%06x", line));
				}
				line +=  count;
				m.addBytes(count);
			}
			// The last line emitted for this section; the walk assumes each section yields at
			// least one line.
			AsmLine last = (AsmLine) output.get();
			listener.processTask(last);
			// A section that does not end in a terminal instruction gets a marker and a jump to it
			// at sub-addresses 1 and 2 of its last address, so control never falls into the next
			// section.
			if (!last.getKind().isTerminal()) {
				CodeAddress v = last.getAddress();
				assert v.isPlain();
				output.accept(new AsmLine(v.withSub(1), 0, "codeSectionEndMarker", new String[0]));
				output.accept(new AsmLine(v.withSub(2), 0, "jmp", new String[] {
						source.getName() + v.withSub(1).toString()+"(loc)"}));
			}
		}
		// Read after all lookups so that verifyLabels sees the access flags set during decoding;
		// verifyLabels must run after disassemble.
		this.refs = source.getEntries();
		// A null flushes the consumer's end of stream.
		output.accept(null);
		m.markClosed(true);
	}

	private AsmLine unknownIfUndecodable(AsmLine stat) {
		if (allBytesMapped(stat)) {
			return stat;
		}
		return new AsmLine(stat.getAddress(), source.size(), "unknown", new String[0]);
	}

	/**
	 * Checks only the inner step-aligned addresses after the start of the line; a jump target at
	 * the line's own start needs no special block. With step 2 and a 6-byte line at 0x100, 0x102
	 * and 0x104 are checked.
	 */
	private boolean spansJumpTarget(AsmLine s, long line) {
		for(int offset=step; offset < s.getSize(); offset+=step)
			if(jumpTargets.contains(line+offset))
				return true;
		return false;
	}

	/**
	 * Emits a block whose instructions contain jump targets.
	 * The code is decoded once from each of these offsets up to the common end of the block;
	 * each copy is relocated with its own block id and closed by a jump to the common end.
	 * @return size of the block in bytes
	 */
	private int emitBlock(Consumer handler, long nxt) {
		// Offsets are in a TreeSet, so copies are emitted in ascending offset order and the copy
		// from offset 0 comes first.
		Set<Integer> offsets = findBlockOffsets(nxt);
		int idx = blockCounter; // id of this block, used in the relocation
		blockCounter++;
		int blockSize = computeBlockSize(source, nxt, offsets);
		int blk = 0;
		// The common end where every decoding path from the collected offsets lines up again.
		int nextAddressAfterSet = (int) (nxt + blockSize);
		for (Integer offset : offsets) {
			int start = (int) (nxt + offset);
			AsmLine first = source.lookup(start);
			first = first.relocate(new IntPair(idx, blk));
			handler.accept(first);
			long end = first.getEndOffset();
			CodeAddress v = first.getAddress();
			// Relies on each path landing exactly on the common end; computeBlockSize guarantees
			// this for the same offsets.
			while (end != nextAddressAfterSet) {
				AsmLine next = source.lookup(end);
				end = next.getEndOffset();
				AsmLine relocated=next.relocate(new IntPair(idx, blk));
				handler.accept(relocated);
				v= relocated.getAddress();
			}
			// Jump to the common end so that this copy does not fall through into other code.
			AsmLine jump = AsmLineParser.parse(String.format("0x%08x[%d,%d].1+0 jmp %s%x(loc)", v.address, idx,
					blk, source.getName(), nextAddressAfterSet));
			handler.accept(jump);
			blk++;
		}
		if (log.isDebugEnabled()) {

		}
		// Bytes consumed from the input, counted once however many copies were emitted.
		return (int) (nextAddressAfterSet - nxt);
	}

	/**
	 * Collects the offsets of all jump targets that lie inside the block starting at nxt.
	 * Repeats until the block, whose end depends on these offsets, yields no new ones.
	 * @param nxt start address of the block
	 * @return offsets relative to nxt.
	 */
	private Set<Integer> findBlockOffsets(long nxt) {
		Set<Integer> offsets = new TreeSet<>();
		offsets.add(0); // add offset of 1st instruction
		// The block may grow when new targets are added, which can expose further targets, so this
		// repeats until nothing new is added; targets only inside the block are added, so it ends.
		while (true) {
			int size = computeBlockSize(source, nxt, offsets);
			boolean changed = false;
			for (int offset=step; offset < size; offset+=step) {
				boolean jump = jumpTargets.contains(nxt + offset);
				if (jump && offsets.add(offset)) // would return false if already added
					changed = true;
			}
			if (!changed)
				return offsets;
		}
	}

	/**
	 * True only when every byte of the line lies in a known section; a line of size 0 counts as
	 * mapped.
	 */
	private boolean allBytesMapped(AsmLine line) {
		for (int i = 0; i < line.getSize(); i++) {
			long address = line.getOffset() + i;
			Range section = memory.find(address);
			if (section == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts references never flagged as accessed that still point to a mapped address holding a
	 * block.
	 */
	public void verifyLabels(ProgramData programData) {
		int errs = 0;
		for (Map.Entry<Relocation, Boolean> entry : refs.entrySet()) {
			boolean processed = entry.getValue();
			if (processed)
				continue;
			int address = entry.getKey().offset;
			Range section = memory.find(address);
			if (section != null && programData.hasBlock(AddressFactory.of(address))) {
				if (log.isDebugEnabled()) {

				}
				errs++;
			}
		}
		if (log.isDebugEnabled()) {

		}
	}

	
	/**
	 * Decodes from each offset in parallel, always advancing the path that ends earliest, until
	 * all end at the same address. With paths ending at 0x104 and 0x106, the first path advances;
	 * if its next line ends at 0x106, the block is 6 bytes from nxt=0x100.
	 */
	private int computeBlockSize(CrossReferenceIndex source, long nxt, Set<Integer> offsets) {
		AsmLine[] lines = new AsmLine[offsets.size()];
		long[] ends = new long[offsets.size()];
		Iterator<Integer> it = offsets.iterator();
		int n = 0;
		while (it.hasNext()) {
			Integer offset = it.next();
			lines[n] = source.lookup(nxt + offset);
			ends[n] = lines[n].getEndOffset();
			n++;
		}
		while (true) {
			// All lines end at same offset => done!
			boolean same = true;
			for (int i = 1; i < ends.length; i++) {
				if (ends[i] != ends[0]) {
					same = false;
					break;
				}
			}
			if (same) {
				// toIntExact throws rather than wrap if the block exceeds int range.
				return Math.toIntExact(ends[0] - nxt);
			}

			// Look for minimum end and advance that line:
			long min = ends[0];
			int minIndex = 0;
			for (int i = 1; i < ends.length; i++) {
				long end = ends[i];
				if (end < min) {
					min = end;
					minIndex = i;
				}
			}
			lines[minIndex] = source.lookup(ends[minIndex]);
			ends[minIndex] = lines[minIndex].getEndOffset();
		}
	}

}
