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
	public void xaddIsDecodedForXaddHandler() throws IOException {
		// xadd ax,bx; xadd [bx],cl
		CrossReferenceIndex code = comCode(0x0f, 0xc1, 0xd8, 0x0f, 0xc0, 0x0f);
		assertEquals("xadd ax,bx", code.lookup(0x100).getText());
		assertEquals("xadd ds:[bx],cl", code.lookup(0x103).getText());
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

	/**
	 * x87: a memory operand's size becomes the mnemonic prefix that the FPU rules read (l, q, e for
	 * 4-, 8- and 10-byte floats, w and l for integers), stack registers print as st0 to st7, and DE
	 * writes stN, where fsubp is stN - st0.
	 */
	@Test
	public void x87OperandsAreSizedByPrefixAndNameTheStackRegisters() {
		// fld qword [esp+4]; fld tword [ebx+8]; fmul dword [0x80490ac]; fsubp st1,st0; fistp word [esp];
		// fxch st1; fucomip st0,st1; fnstsw ax; fldz; fnstcw [esp+2]; fnstsw [esp+4]
		int[] code = { 0xdd, 0x44, 0x24, 0x04, 0xdb, 0x6b, 0x08, 0xd8, 0x0d, 0xac, 0x90, 0x04, 0x08, 0xde, 0xe9, 0xdf,
				0x1c, 0x24, 0xd9, 0xc9, 0xdf, 0xe9, 0xdf, 0xe0, 0xd9, 0xee, 0xd9, 0x7c, 0x24, 0x02, 0xdd, 0x7c, 0x24, 0x04 };
		byte[] bytes = new byte[code.length];
		for (int i = 0; i < code.length; i++) {
			bytes[i] = (byte) code[i];
		}
		DecodeContext x87 = new DecodeContext(new Image(ByteBuffer.wrap(bytes), 0x1000), new TreeMap(), OperandSize.Long);

		assertEquals("q.fld ss:[esp+0x4]", x87.lookup(0x1000).getText());
		assertEquals("e.fld ds:[ebx+0x8]", x87.lookup(0x1004).getText());
		AsmLine fmul = x87.lookup(0x1007);
		assertEquals("l.fmul ds:[0x80490ac]", fmul.getText());
		assertEquals(6, fmul.getSize());
		assertEquals("fsubp st1,st0", x87.lookup(0x100d).getText());
		assertEquals("w.fistp ss:[esp]", x87.lookup(0x100f).getText());
		assertEquals("fxch st0,st1", x87.lookup(0x1012).getText());
		assertEquals("fucomip st0,st1", x87.lookup(0x1014).getText());
		assertEquals("w.fnstsw ax", x87.lookup(0x1016).getText());
		assertEquals("fldz", x87.lookup(0x1018).getText());
		assertEquals("w.fnstcw ss:[esp+0x2]", x87.lookup(0x101a).getText());
		assertEquals("w.fnstsw ss:[esp+0x4]", x87.lookup(0x101e).getText());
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

	@Test
	public void moveToASegmentRegisterThatDoesNotExistIsInvalid() throws IOException {
		// mov ?,ax with ModRM reg 6 (there are six segment registers), then mov es,ax
		CrossReferenceIndex code = comCode(0x8e, 0xf0, 0x8e, 0xc0);

		AsmLine invalid = code.lookup(0x100);
		assertEquals("invalid", invalid.getText());
		assertEquals(1, invalid.getSize());
		assertEquals("mov es,ax", code.lookup(0x102).getText());
	}
}
