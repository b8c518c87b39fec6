package obrilia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a command-line job through CommandLineDriver on a copy of an input from
 * src/test/resources/bin in a temporary folder, so the info file lands there, and puts the
 * configuration that the job parsed back afterwards.
 */
public class JobRun extends ExternalResource {

	private final TemporaryFolder tmp = new TemporaryFolder();
	private Config saved;
	private File out;

	@Override
	protected void before() throws Throwable {
		tmp.create();
		saved = Config.current;
	}

	@Override
	protected void after() {
		Config.options = Config.INSTANCE = Config.current = saved;
		tmp.delete();
	}

	public void run(String input, String command, String... options) throws IOException {
		File exe = new File(tmp.getRoot(), input);
		try (InputStream in = getClass().getResourceAsStream("/bin/" + input)) {
			Files.copy(in, exe.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		out = new File(tmp.getRoot(), "out");
		List<String> args = new ArrayList<>(Arrays.asList("-e", exe.getPath(), "-c", command, "--output-dir",
				out.getPath(), "--home", new File(tmp.getRoot(), "home").getPath()));
		args.addAll(Arrays.asList(options));
		new CommandLineDriver(args.toArray(new String[0]));
	}

	/** A file in the temporary folder, beside the input. */
	public File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	public String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(out, name).toPath()), StandardCharsets.UTF_8);
	}
}
