/*
 * Reads little-endian values from DecodeContext.memory at a fixed start address plus a moving
 * cursor, and holds the Instruction2 under construction and a pending error message.
 */
package obrilia;

public class ByteReader {
	private final int address;
	public final int mode;
	public final Instruction2 instruction;
	int cursor;
	final DecodeContext source;
	private boolean peeked;
	private int peekedByte;
	private String error;

	public ByteReader(DecodeContext source, int address, int mode) {
		this.source = source;
		this.cursor = 0;
		this.address = address;
		this.mode = mode;
		this.instruction = new Instruction2(mode, address);
	}

	public int getPosition() {
		return cursor;
	}

	/**
	 * The 64-bit case reads the low dword first, since Java evaluates the left operand first;
	 * other widths throw.
	 */
	public long readUnsigned(long nbits) {
		if (nbits == 8) {
			return readByte();
		} else if (nbits == 16) {
			return readWord();
		} else if (nbits == 32) {
			return readDword();
		} else if (nbits == 64) {
			return readDword() | (readDword() << 32);
		} else {
			throw new IllegalStateException("unimplemented read amount " + nbits);
		}
	}

	/**
	 * Two's-complement reinterpretation, e.g. 8 bits 0xF0 (240) is at least 128, so 256 is
	 * subtracted, giving -16.
	 */
	public long readSigned(long nbits, boolean signed) {
		long value = readUnsigned(nbits);
		if (signed) {
			long signBit = 1L << (nbits - 1);
			if (value >= signBit) {
				value -= signBit * 2;
			}
		}
		return value;
	}

	final int readByte() {
		int b = byteAtCursor();
		advance();
		return b;
	}

	private long readUnsignedByte() {
		return readByte() & 0xff;
	}

	/**
	 * Bytes 78 56 34 12 give 0x12345678.
	 */
	public long readDword() {
		return (readUnsignedByte() |
				((readUnsignedByte()) << 8) |
				((readUnsignedByte()) << 16) |
				((readUnsignedByte()) << 24)) & 0xffffffffL;
	}

	public long readWord() {
		return (readByte() |
				(readByte() << 8)) & 0xffffL;
	}

	/**
	 * Throws ReadFailure for an unmapped address and does not move the cursor.
	 */
	public int byteAtCursor() {
		if (!source.memory.isMapped(address + cursor)) {
			throw new ReadFailure();
		}

		return source.memory.getByte(this.address + cursor);
	}

	public void advance() {
		cursor++;
	}

	public void retreat() {
		cursor--;
	}


	/**
	 * The first call reads and advances; later calls return the cached byte without moving.
	 */
	public int peekByte() {
			if (!peeked) {
				peekedByte = readByte();
				peeked = true;
			}

		return peekedByte;
	}

	public void setError(String msg) {
		this.error = msg;
	}

	/**
	 * Lets setError record a problem that is raised later as DecodeException2.
	 */
	public void throwIfError() {
		if (error != null) {
			throw new DecodeException2(error);
		}
	}

	/**
	 * Looks up a relocation of the given width at address plus off and marks it as seen; 6 bytes
	 * tries four 2/4-byte splits until one matches.
	 */
	private boolean markRelocation(int off, long bytes) {
		OperandSize size;
		if (bytes == 1) {
			size = OperandSize.Byte;
		} else if (bytes == 2) {
			size = OperandSize.Word;
		} else if (bytes == 4) {
			size = OperandSize.Long;
		} else if (bytes == 8) {
			size = OperandSize.Quad;
		} else if (bytes == 6) {
			return markRelocation(off, 2) || markRelocation(off, 4) || markRelocation(off + 2, 4) || markRelocation(off + 4, 2);
		} else {
			throw new RuntimeException("bytes=" + bytes);
		}

		Relocation reloc = new Relocation(this.address + off, size);
		if (source.relocations.containsKey(reloc)) {
			source.relocations.put(reloc, true);
			return true;
		} else {
			return false;
		}
	}

}
