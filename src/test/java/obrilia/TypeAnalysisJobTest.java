package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The -a/--type-analysis option, run through CommandLineDriver on copies of hello_x86.elf and
 * hello.com, and the rules of the type cleanup that it rests on.
 */
public class TypeAnalysisJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;

	@After
	public void restoreConfig() {
		Config.options = Config.INSTANCE = Config.current = saved;
		// The solved types would otherwise stay for the next program that this JVM decompiles.
		DecompilerContext.INSTANCE.begin();
	}

	/** Decompiles add in a folder of its own and returns the source written. */
	private String decompileAdd(String... options) throws IOException {
		return decompile("hello_x86.elf", "add", options);
	}

	/** Runs the command on a copy of the input in a folder of its own and returns the source written. */
	private String decompile(String input, String command, String... options) throws IOException {
		File dir = tmp.newFolder();
		File exe = new File(dir, input);
		try (InputStream in = getClass().getResourceAsStream("/bin/" + input)) {
			Files.copy(in, exe.toPath());
		}
		File out = new File(dir, "out");
		List<String> args = new ArrayList<>(Arrays.asList("--home", new File(dir, "home").getPath(), "-e",
				exe.getPath(), "--output-dir", out.getPath(), "-c", command));
		args.addAll(Arrays.asList(options));
		new CommandLineDriver(args.toArray(new String[0]));
		return new String(Files.readAllBytes(new File(out, "all_decompiled_source_code.c").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void typeAnalysisDeclaresTheTypedStackFrame() throws IOException {
		String plain = decompileAdd();
		assertFalse(plain, plain.contains("_local"));
		// With the analysis the prologue comes from the solved types: the stack frame is a struct,
		// declared as the function's local before the body.
		String typed = decompileAdd("-a");
		assertTrue(typed, typed.contains("{\n  struct mem0 {"));
		assertTrue(typed, typed.contains("} _local, *local = &_local;\n  return ADD(ARG_0, ARG_1);\n}"));
	}

	/**
	 * The COM program's entry leaves the cleanup some 200000 traits, most about expressions gone
	 * (the flags of its compares, read signed and unsigned): the job ends, and both functions are
	 * printed with their typed frames and variables.
	 */
	@Test
	public void typeAnalysisOfTheComProgramEnds() throws IOException {
		String typed = decompile("hello.com", "allFunctions", "-a");
		assertTrue(typed, typed.contains("d2 F_0x00000100(void)\n{\n  struct mem0 {"));
		assertTrue(typed, typed.contains("} _local, *local = &_local;\n  d2 a;\n  a = F_CALL(F_0x00000116);\n"));
		assertTrue(typed, typed.contains("d2 F_0x00000116(void)\n{\n  struct mem0 {"));
		assertTrue(typed, typed.contains("} _local, *local = &_local;\n  return ADD(initial_ax, initial_bx);\n}"));
	}

	/**
	 * finish keeps what defines the expression still in use: its equality to the copy it was
	 * made from, back to the original, and the original's size. Another copy of the original,
	 * read as signed in code that is gone, is defined by traits of its own, which go, as do the
	 * traits of many other expressions; the time grows with the traits, not with their product
	 * with the ids kept.
	 */
	@Test(timeout = 10000)
	public void finishKeepsWhatDefinesTheBoundExpressions() {
		DecompilerContext context = DecompilerContext.INSTANCE;
		IntConstant original = constant(2);
		Expression2 gone = original.normalize();
		gone.setSigned();
		Expression2 used = original;
		for (int i = 0; i < 30000; i++) {
			used = used.normalize();
		}
		Expression2 unlinked = null;
		for (int i = 0; i < 150000; i++) {
			unlinked = constant(i);
		}
		context.begin();
		used.markDone();
		context.finish();
		assertFalse(context.traitsOf(used).isEmpty());
		assertTrue(context.traitsOf(original).contains(new TraitInt(original.eid, Signedness.UNDEF, 2)));
		assertTrue(context.traitsOf(gone).isEmpty());
		assertTrue(context.traitsOf(unlinked).isEmpty());
		context.begin();
		context.finish();
	}

	/**
	 * AllMatch.instance stands in the memory effects of every function, its void size told once:
	 * a function without it drops that trait, the next one with it has it again.
	 */
	@Test
	public void anExpressionDroppedByAnEarlierFinishHasItsSizeAgain() {
		DecompilerContext context = DecompilerContext.INSTANCE;
		AllMatch all = AllMatch.instance;
		context.begin();
		context.finish();
		assertTrue(context.traitsOf(all).isEmpty());
		context.begin();
		all.markDone();
		context.finish();
		assertTrue(context.traitsOf(all).contains(new TraitVoid(all.eid)));
	}

	/** A constant of two bytes; its size is its trait. */
	private static IntConstant constant(long value) {
		IntConstant c = new IntConstant(BitVector.ofWidthLong(2, value));
		c.setPrimitiveSize(2);
		return c;
	}
}
