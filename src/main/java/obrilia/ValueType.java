package obrilia;

/**
 * The size and kind of an expression's value: a single bit, void, or an integer or float of a
 * number of bytes. Each is one shared instance, so sizes are compared by identity. The code is
 * the letter of the size extension that operand texts end with (".l" is a 4-byte integer).
 */
public enum ValueType {
	Bit('z', 1, null),
	Void('v', 0, null),
	Int1('b', 1, NumberType.INT),
	Int2('w', 2, NumberType.INT),
	Int4('l', 4, NumberType.INT),
	Int8('q', 8, NumberType.INT),
	Int16('o', 16, NumberType.INT),
	Float1('f', 1, NumberType.FLOAT),
	Float2('h', 2, NumberType.FLOAT),
	Float4('s', 4, NumberType.FLOAT),
	Float8('d', 8, NumberType.FLOAT),
	Float10('e', 10, NumberType.FLOAT),
	Float16('c', 16, NumberType.FLOAT);

	private final char code;
	private final int bytes;
	private final NumberType kind;

	ValueType(char code, int bytes, NumberType kind) {
		this.code = code;
		this.bytes = bytes;
		this.kind = kind;
	}

	public static ValueType ofIntSize(int bytes) {
		for (ValueType t : values()) {
			if (t.kind == NumberType.INT && t.bytes == bytes) {
				return t;
			}
		}
		throw new IllegalArgumentException("No integer of " + bytes + " bytes");
	}

	public static ValueType ofFloatSize(int bytes) {
		for (ValueType t : values()) {
			if (t.kind == NumberType.FLOAT && t.bytes == bytes) {
				return t;
			}
		}
		throw new IllegalArgumentException("No float of " + bytes + " bytes");
	}

	/**
	 * One bit is Bit and 80 bits the x87 extended float (an "e." operand); other widths must be
	 * whole bytes and give the integer of that size.
	 */
	public static ValueType ofBitSize(int bits) {
		if (bits == 1) {
			return Bit;
		}
		if (bits == 80) {
			return Float10;
		}
		if (bits % 8 != 0) {
			throw new IllegalArgumentException("No integer of " + bits + " bits");
		}
		return ofIntSize(bits / 8);
	}

	public static ValueType ofType(OriginType type) {
		if (type instanceof VoidType) {
			return Void;
		}
		if (type instanceof BitType) {
			return Bit;
		}
		if (type instanceof FloatType) {
			return ofFloatSize(type.sizeOf(null));
		}
		return ofIntSize(type.sizeOf(null));
	}

	public char getCode() {
		return code;
	}

	public String describe() {
		return String.valueOf(code);
	}

	public boolean isInt() {
		return kind == NumberType.INT;
	}

	public boolean isInteger() {
		return isInt();
	}

	public boolean isFloat() {
		return kind == NumberType.FLOAT;
	}

	/**
	 * INT or FLOAT; null for Bit and Void.
	 */
	public NumberType getKind() {
		return kind;
	}

	/**
	 * Size in bytes; Bit counts as one byte, Void as none.
	 */
	public int getSize() {
		return bytes;
	}

	public int getBytes() {
		return bytes;
	}

	public int getWidth() {
		return bytes;
	}

	/**
	 * Also the size in bytes, as its callers read it (a section length, an argument slot).
	 */
	public int getBits() {
		return bytes;
	}
}
