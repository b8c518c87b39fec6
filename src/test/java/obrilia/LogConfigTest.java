package obrilia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theLogFileStartsWithWhatWasLoggedBeforeItExisted() throws Exception {
		LogConfig.configureConsole();
		Log.get(LogConfigTest.class).info("logged before the file");
		LogConfig.attachFileLogging(tmp.getRoot(), false);
		Log.get(LogConfigTest.class).info("logged after");

		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "obrilia_log.txt").toPath()));
		int before = log.indexOf("INFO  obrilia.LogConfigTest - logged before the file");
		assertTrue(log, before >= 0 && before < log.indexOf("logged after"));
	}
}
