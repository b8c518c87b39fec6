package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class InsnStatsTest {

	private static AsmLine line(long address, InstructionKind kind, Long target) {
		AsmLine line = target == null
				? new AsmLine(address, 2, "op")
				: new AsmLine(address, 2, "op", "x");
		CodeAddress[] targets = target == null ? new CodeAddress[0] : new CodeAddress[]{AddressFactory.of(target)};
		line.setInfo(new TargetInfo(kind, targets));
		return line;
	}

	@Test
	public void countsKindsBackwardJumpsAndCallTargets() {
		InsnStats stats = new InsnStats();
		stats.add(line(0x100, InstructionKind.Normal, null));
		stats.add(line(0x102, InstructionKind.CondJumpFixed, 0x100L));
		stats.add(line(0x104, InstructionKind.UncondJumpFixed, 0x200L));
		stats.add(line(0x106, InstructionKind.CallFixed, 0x300L));
		stats.add(line(0x108, InstructionKind.Return, null));

		assertEquals(5, stats.instructionCount);
		assertEquals(1, stats.condJumpFixedCount);
		assertEquals(1, stats.taken);
		assertEquals(1, stats.callCount());
		assertEquals(Arrays.asList(AddressFactory.of(0x300L)), Arrays.asList(stats.callTargets.toArray()));
	}

	@Test
	public void mergedBlocksGiveTheMcCabeComplexity() {
		InsnStats first = new InsnStats();
		first.jumpCount = 1;
		first.add(line(0x100, InstructionKind.CondJumpFixed, 0x110L));
		InsnStats second = new InsnStats();
		second.jumpCount = 1;
		second.add(line(0x110, InstructionKind.IndexedJumpFixed, 0x120L));

		InsnStats function = new InsnStats();
		function.merge(first);
		function.merge(second);
		function.finish();

		assertEquals(2, function.jumpCount);
		assertEquals(3, function.complexity);
	}

	@Test
	public void theCountersSurviveTheirListForm() {
		InsnStats stats = new InsnStats();
		stats.add(line(0x100, InstructionKind.Nop, null));
		stats.add(line(0x101, InstructionKind.CallVariable, null));
		stats.finish();

		InsnStats read = InsnStats.fromList(stats.toList());
		assertEquals(stats.toList(), read.toList());
		assertEquals(1, read.nopCount);
		assertEquals(1, read.complexity);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aListOfTheWrongLengthIsRejected() {
		InsnStats.fromList(Arrays.asList(1, 2, 3));
	}
}
