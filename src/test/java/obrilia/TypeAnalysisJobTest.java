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
 * The -a/--type-analysis option, run through CommandLineDriver on a copy of hello_x86.elf.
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
		File dir = tmp.newFolder();
		File exe = new File(dir, "hello_x86.elf");
		try (InputStream in = getClass().getResourceAsStream("/bin/hello_x86.elf")) {
			Files.copy(in, exe.toPath());
		}
		File out = new File(dir, "out");
		List<String> args = new ArrayList<>(Arrays.asList("--home", new File(dir, "home").getPath(), "-e",
				exe.getPath(), "--output-dir", out.getPath(), "-c", "add"));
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
}
