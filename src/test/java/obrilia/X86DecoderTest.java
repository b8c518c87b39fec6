package obrilia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X86DecoderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CrossReferenceIndex comCode(int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			b[i] = (byte) bytes[i];
		}
		File f = folder.newFile();
		Files.write(f.toPath(), b);
		return new BinaryLoader().loadImage(f, false).createProgramInfo();
	}

	@Test
	public void comProgramIsDisassembledInSixteenBitForm() throws IOException {
		CrossReferenceIndex code = comCode(0xb4, 0x09, 0xba, 0x0c, 0x01, 0xcd, 0x21, 0xc3);

		AsmLine first = code.lookup(0x100);
		assertEquals(2, first.getSize());
		assertEquals("mov ah,0x9", first.getText());
		assertEquals("mov dx,0x10c", code.lookup(0x102).getText());
		assertEquals("int 0x21", code.lookup(0x105).getText());
		assertEquals("ret", code.lookup(0x107).getText());
	}

	@Test
	public void modrmOperandsPrefixesAndRelativeTargets() throws IOException {
		// mov ax,[bp-2]; mov es:[bx],ax; rep movsb; jnz back to 0x100; add sp,4
		CrossReferenceIndex code = comCode(0x8b, 0x46, 0xfe, 0x26, 0x89, 0x07, 0xf3, 0xa4, 0x75, 0xf6, 0x83, 0xc4, 0x04);

		assertEquals("mov ax,ss:[bp-0x2]", code.lookup(0x100).getText());
		assertEquals("mov es:[bx],ax", code.lookup(0x103).getText());
		assertEquals("/rep /addr16 movsb", code.lookup(0x106).getText());
		assertEquals("w.jnz 0x100(loc)", code.lookup(0x108).getText());
		AsmLine add = code.lookup(0x10a);
		assertEquals("add sp,0x4", add.getText());
		assertEquals(3, add.getSize());
	}

	@Test
	public void rexPrefixesAndRipRelativeOperandsIn64BitCode() {
		// pop r15; mov r10,[rsp+r11*4]; mov sil,dl; lea rdi,[rip+0x62]; ret (at 0x400000, as in an ELF64)
		byte[] bytes = { 0x41, 0x5f, 0x4e, (byte) 0x8b, 0x14, (byte) 0x9c, 0x40, (byte) 0x88, (byte) 0xd6, 0x48,
				(byte) 0x8d, 0x3d, 0x62, 0x00, 0x00, 0x00, (byte) 0xc3 };
		DecodeContext code = new DecodeContext(new Image(ByteBuffer.wrap(bytes), 0x400000), new TreeMap(), OperandSize.Quad);

		assertEquals("pop r15", code.lookup(0x400000).getText());
		assertEquals("mov r10,ss:[rsp+r11*4]", code.lookup(0x400002).getText());
		assertEquals("mov sil,dl", code.lookup(0x400006).getText());
		AsmLine lea = code.lookup(0x400009);
		assertEquals("/addr64 lea rdi,ds:[0x400072]", lea.getText());
		assertEquals(7, lea.getSize());
	}

	@Test
	public void instructionRunningOffTheImageReachesPastIt() throws IOException {
		// int 0x20, then mov ax,imm16 with only one immediate byte left
		CrossReferenceIndex code = comCode(0xcd, 0x20, 0xb8, 0x34);

		assertEquals("int 0x20", code.lookup(0x100).getText());
		AsmLine cut = code.lookup(0x102);
		assertEquals("invalid", cut.getText());
		assertEquals(3, cut.getSize());
	}
}
