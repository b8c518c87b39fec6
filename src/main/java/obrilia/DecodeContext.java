package obrilia;

import java.util.SortedMap;

/**
 * Disassembles the x86 code of an image one instruction at a time, in the syntax that X86Syntax
 * reads. relocations holds the image's relocated places (Relocation to "seen"); wordSize gives
 * the bitness of the code.
 */
public class DecodeContext extends CrossReferenceIndex {
	final Image memory;
	final SortedMap relocations;
	private final int bitness;

	public DecodeContext(Image memory, SortedMap relocations, OperandSize wordSize) {
		super(memory, relocations);
		this.memory = memory;
		this.relocations = relocations;
		this.bitness = wordSize.getBits();
	}

	/**
	 * The instruction at address. One that runs into unmapped bytes is returned with the size it
	 * reached, so the disassembler sees it leave the mapped range.
	 */
	@Override
	public AsmLine lookup(long address) {
		ByteReader reader = new ByteReader(this, (int) address, bitness);
		try {
			X86Decoder.decode(reader);
		} catch (ReadFailure e) {
			return new AsmLine(address, reader.getPosition() + 1, "invalid");
		} catch (DecodeException2 e) {
			// Bytes that make no instruction (mov to segment register 6 or 7) are "invalid", as
			// the decoder's unknown opcodes are.
			return new AsmLine(address, 1, "invalid");
		}
		return new AttFormatter(reader.instruction).format();
	}

	/** x86 instructions start at any byte. */
	@Override
	public int size() {
		return 1;
	}

	@Override
	public String getName() {
		return "0x";
	}
}
