package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class CrossReferenceBuilderTest {

	private static AsmLine line(long address, InstructionKind kind, Long... targets) {
		String[] operands = new String[targets.length];
		CodeAddress[] addresses = new CodeAddress[targets.length];
		for (int i = 0; i < targets.length; i++) {
			operands[i] = "t";
			addresses[i] = targets[i] == null ? null : AddressFactory.of(targets[i]);
		}
		AsmLine line = new AsmLine(address, 2, "op", operands);
		line.setInfo(new TargetInfo(kind, addresses));
		return line;
	}

	/**
	 * Only a call to a fixed address is a call reference; the jumps of the function, a switch
	 * among them, give none.
	 */
	@Test
	public void fixedCallsAreTheCallReferences() {
		List<AsmLine> lines = Arrays.asList(
				line(0x100, InstructionKind.CallFixed, 0x10aL),
				line(0x102, InstructionKind.IndexedJumpFixed, null, 0x106L, 0x108L),
				line(0x106, InstructionKind.CondJumpFixed, 0x10aL),
				line(0x108, InstructionKind.Return),
				line(0x10a, InstructionKind.Return));
		BlockSplitter splitter = new BlockSplitter(lines, new TreeSet<>(), false, AddressFactory.of(0x100), BlockSplitter.ACCEPT_ALL);
		splitter.split();
		ControlFlowGraph graph = splitter.getBlocks();
		TreeSet<Integer> ids = new TreeSet<>();
		for (Object block : graph.getBlocks()) {
			ids.add(((Block) block).id);
		}
		int entry = splitter.getAddressMap().getIndex(AddressFactory.of(0x100));
		Map<Integer, TreeSet<Integer>> functions = new HashMap<>();
		functions.put(entry, ids);
		CrossReferenceBuilder builder = new CrossReferenceBuilder(id -> AddressFactory.of(0x100), graph, functions);
		builder.build();

		assertEquals(1, builder.getResults().size());
		CrossRefEdge call = (CrossRefEdge) builder.getResults().get(0);
		assertEquals(AddressFactory.of(0x100), call.getEdge().getOrigin());
		assertEquals(AddressFactory.of(0x10a), call.getNode().getAddress());
	}
}
