package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SyscallTableTest {

	@Test
	public void theBitnessPicksTheKernelsNumbering() {
		assertEquals("sys_exit/1", SyscallTable.lookup(60, true).toString());
		assertEquals("sys_umask/1", SyscallTable.lookup(60, false).toString());
		assertEquals("sys_exit", SyscallTable.lookup(1, false).name);
	}

	@Test
	public void aNumberWithoutAnEntryGivesNull() {
		assertNull(SyscallTable.lookup(17, false));
		assertNull(SyscallTable.lookup(-1, true));
	}
}
