package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class LineTargetCollectorTest {

	private static AsmLine line(long address, int size, InstructionKind kind, Long target) {
		AsmLine line = target == null ? new AsmLine(address, size, "op") : new AsmLine(address, size, "op", "t");
		CodeAddress[] targets = target == null ? new CodeAddress[0] : new CodeAddress[]{AddressFactory.of(target)};
		line.setInfo(new TargetInfo(kind, targets));
		return line;
	}

	private static LineTargetCollector collect(Set ignored) {
		LineTargetCollector collector = new LineTargetCollector(ignored);
		collector.collect(line(0x100, 2, InstructionKind.CondJumpFixed, 0x200L));
		collector.collect(line(0x102, 2, InstructionKind.UncondJumpFixed, 0x100L));
		collector.collect(line(0x104, 1, InstructionKind.Return, null));
		collector.collect(line(0x108, 1, InstructionKind.Normal, null));
		return collector;
	}

	@Test
	public void targetsOutsideTheLinesAreNewBlockStarts() {
		LineTargetCollector collector = collect(Collections.emptySet());
		assertEquals(Collections.singleton(AddressFactory.of(0x200L)), collector.getJumpTargets());
		// Only the start is an entry: jump targets are blocks, not called functions.
		assertEquals(Collections.singleton(AddressFactory.of(0x100L)), collector.getEntries());
	}

	@Test
	public void knownStartsAreIgnored() {
		LineTargetCollector collector = collect(Collections.singleton(0x200L));
		assertEquals(Collections.emptySet(), collector.getJumpTargets());
	}
}
