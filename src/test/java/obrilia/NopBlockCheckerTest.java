package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NopBlockCheckerTest {

	private static AsmLine line(long address) {
		AsmLine line = new AsmLine(address, 1, "op");
		line.setInfo(new TargetInfo(InstructionKind.Normal, new CodeAddress[0]));
		return line;
	}

	@Test
	public void consecutiveUnusedBlocksGiveOneIssue() {
		List<Issue> problems = new ArrayList<>();
		NopBlockChecker checker = new NopBlockChecker(problems);
		checker.record(line(0x10), 5);
		checker.record(line(0x20), 6);
		checker.record(line(0x30), 7);
		checker.flush();

		assertEquals(1, problems.size());
		assertEquals(IssueType.UNUSED_BLOCK, problems.get(0).getType());
		assertEquals("The 3 blocks L5-L7 are unused.", problems.get(0).getMessage());
		assertEquals(0x10, problems.get(0).getLocation().getAddress().address);
	}

	@Test
	public void aGapStartsANewIssue() {
		List<Issue> problems = new ArrayList<>();
		NopBlockChecker checker = new NopBlockChecker(problems);
		checker.record(line(0x10), 5);
		checker.record(line(0x30), 7);
		checker.flush();
		checker.flush();

		assertEquals(Arrays.asList("The block L5 is unused.", "The block L7 is unused."),
				Arrays.asList(problems.get(0).getMessage(), problems.get(1).getMessage()));
	}
}
