package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The decompiling job on the AArch64 ELF program, through CommandLineDriver on a copy of it in a
 * temporary folder.
 */
public class Arm64JobTest {

	@Rule
	public JobRun job = new JobRun();

	/**
	 * The info file beside the program gives add its signature; its parameters come in w0 and w1,
	 * its result goes out in w0, so the body returns their sum.
	 */
	@Test
	public void addOfTheElfProgramReturnsTheSumOfItsParameters() throws Exception {
		Files.write(job.file("hello_arm64.elf.info").toPath(),
				"[func:add]\nsignature: int add(int a, int b)\n".getBytes(StandardCharsets.UTF_8));
		job.run("hello_arm64.elf", "allFunctions");
		String code = job.read("all_decompiled_source_code.c");
		assertTrue(code, code.contains("s4 add(s4 a, s4 b)\n{\n  return ADD(a, b);\n}"));
	}

	/**
	 * With no info file, a run finds that add reads w0 and w1 and saves them as its parameters in
	 * the info file, after its body was made; the next run reads them from there, so the body of
	 * add reads its parameters.
	 */
	@Test
	public void theRegisterParametersThatOneRunFindsAreReadByTheNextRun() throws Exception {
		job.run("hello_arm64.elf", "allFunctions");
		job.run("hello_arm64.elf", "allFunctions");
		String code = job.read("all_decompiled_source_code.c");
		assertTrue(code, code.contains("d8 add(d4 ARG_1, d4 ARG_2)\n{\n  return UNSIGNED_EXTEND(ADD(ARG_1, ARG_2));\n}"));
	}

	private static List<Stmt> translate(String mnemonic) {
		ProgramData program = new ProgramData(null, new SymbolTable(), null);
		AArch64Translator translator = new AArch64Translator(program, new SectionTable(new ArrayList<>()),
				new BuiltinRegistry(new SignatureParser(OperandSizes.SIZES_64BIT)));
		List<Stmt> statements = new ArrayList<>();
		translator.emitCall(null, Arrays.asList(new AsmLine(0x1000, 4, mnemonic)), statements, new ArrayList<>(),
				null, program);
		return statements;
	}

	/**
	 * saveflags copies every flag, the cmp_ flags as well, into its shadow; restoreflags copies
	 * each one back.
	 */
	@Test
	public void saveflagsAndRestoreflagsCopyEveryFlagInOppositeDirections() {
		List<Stmt> saved = translate("saveflags");
		List<Stmt> restored = translate("restoreflags");
		assertFalse(saved.isEmpty());
		assertEquals(saved.size(), restored.size());
		for (Stmt stmt : saved) {
			AssignStmt assign = (AssignStmt) stmt;
			assertEquals(stmt.toString(), ((Register) assign.getSrc()).getName() + "_shadow", assign.getDest().getName());
		}
		for (Stmt stmt : restored) {
			AssignStmt assign = (AssignStmt) stmt;
			assertEquals(stmt.toString(), assign.getDest().getName() + "_shadow", ((Register) assign.getSrc()).getName());
		}
	}
}
