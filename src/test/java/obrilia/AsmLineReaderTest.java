package obrilia;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AsmLineReaderTest {

	@Test
	public void theOffsetsOfTheLinesReadThemBackFromTheStore() throws Exception {
		FileStore store = new MemoryFileSystem();
		try (OutputStream out = store.openOutput("asm")) {
			out.write("0x100+2 nop  \n0x102+3 jmp 0x100\n\n0x105+1 ret\n".getBytes(StandardCharsets.US_ASCII));
		}

		List<SourceLine> lines = new ArrayList<>();
		for (SourceLine line : AsmLineReader.readLines(store.openInput("asm"))) {
			lines.add(line);
		}

		assertEquals(4, lines.size());
		assertEquals("0x100+2 nop", lines.get(0).text);
		assertEquals("", lines.get(2).text);
		SourceLine jump = lines.get(1);
		String stored = new String(store.readRange("asm", jump.offset, jump.length), StandardCharsets.US_ASCII);
		assertEquals("0x102+3 jmp 0x100\n", stored);
		assertEquals(lines.get(3).offset, jump.offset + jump.length + 1);
	}
}
