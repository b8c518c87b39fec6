package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class BlockSplitterTest {

	private static AsmLine line(long address, InstructionKind kind, Long target) {
		AsmLine line = target == null ? new AsmLine(address, 2, "op") : new AsmLine(address, 2, "op", "t");
		CodeAddress[] targets = target == null ? new CodeAddress[0] : new CodeAddress[]{AddressFactory.of(target)};
		line.setInfo(new TargetInfo(kind, targets));
		return line;
	}

	/**
	 * A block's jumps are translated apart from its statements, so a conditional jump followed by
	 * a line that is not a jump ends its block; one followed by a jump keeps it.
	 */
	@Test
	public void conditionalJumpEndsTheBlockUnlessAJumpFollows() {
		List<AsmLine> lines = Arrays.asList(
				line(0x100, InstructionKind.Normal, null),
				line(0x102, InstructionKind.CondJumpFixed, 0x10aL),
				line(0x104, InstructionKind.Normal, null),
				line(0x106, InstructionKind.CondJumpFixed, 0x10aL),
				line(0x108, InstructionKind.UncondJumpFixed, 0x100L),
				line(0x10a, InstructionKind.Return, null));
		BlockSplitter splitter = new BlockSplitter(lines, new TreeSet<>(), false, AddressFactory.of(0x100), BlockSplitter.ACCEPT_ALL);
		splitter.split();
		List<Long> starts = new ArrayList<>();
		for (Object block : splitter.getBlocks().getBlocks()) {
			starts.add(((Block) block).getLines().get(0).getAddress().address);
		}
		starts.sort(null);
		assertEquals(Arrays.asList(0x100L, 0x104L, 0x10aL), starts);
	}
}
