package obrilia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class SectionGapCheckerTest {

	private static AsmLine line(long address, int size, InstructionKind kind) {
		AsmLine line = new AsmLine(address, size, "op");
		line.setInfo(new TargetInfo(kind, new CodeAddress[0]));
		return line;
	}

	private static SectionGapChecker checker() {
		return new SectionGapChecker(new SectionTable(Arrays.asList(
				new Section(SectionKind.TEXT, "text", AddressFactory.of(0x100L), 4, true),
				new Section(SectionKind.DATA, "data", AddressFactory.of(0x104L), 4, false))));
	}

	@Test
	public void aReturnInsideTheSectionIsNoSectionEnd() {
		SectionGapChecker checker = checker();
		checker.checkLine(line(0x100, 1, InstructionKind.Normal));
		checker.checkLine(line(0x101, 1, InstructionKind.Return));
		checker.checkLine(line(0x102, 2, InstructionKind.Normal));
		checker.checkLine(line(0x104, 4, InstructionKind.NonCodeSection));
		checker.checkLine(null);
	}

	@Test
	public void codeThatStopsShortOfItsSectionIsAGap() {
		SectionGapChecker checker = checker();
		checker.checkLine(line(0x100, 3, InstructionKind.Return));
		try {
			checker.checkLine(line(0x104, 4, InstructionKind.NonCodeSection));
			fail("the byte at 0x103 is not covered");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("There is a gap of 1 bytes"));
		}
	}
}
