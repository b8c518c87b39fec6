/*
 * Operand widths in bytes, with the bit count derived as bytes times eight, e.g. Quad gives 64;
 * Unsized is zero.
 */
package obrilia;

public enum OperandSize {

    Unsized(0),
    Byte(1),
    Word(2),
    Long(4),
    Quad(8),
    Twelf(12),
    Sixteen(16);

    private final int bytes;

    private OperandSize(int bytes) {
        this.bytes = bytes;
    }

    public int getBytes() {
        return bytes;
    }

    public int getBits() {
        return bytes * 8;
    }
}
