/*
 * Carries one decoded instruction's position, lengths, mnemonic, encoding, operands, prefixes and
 * sizes for the formatters.
 */
package obrilia;

public class Instruction2 {
	public final int bitness;
	public final long address;

	public int prefixLength;
	public int opcodeLength;
	public int opcodeOffset;
	public int length;
	public String mnemonic = "invalid";
	public ZygoteInstruction encoding;
	public Operand2[] operands = new Operand2[0];
	public Prefixes prefixes = new Prefixes();
	public int operandSize;
	public int addressSize;
	public String comment;
	public int flags;

	public Instruction2(int bitness, long address) {
		this.bitness = bitness;
		this.address = address;
	}

	/**
	 * Looks only at the first two operands.
	 */
	public boolean hasMemoryOperand() {
		for (int i = 0; i < Math.min(this.operands.length, 2); i++) {
			if (operands[i].type == OperandType3.OP_MEM) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears mnemonic, operands, comment and prefixes; lengths, sizes, encoding and flags keep
	 * their values.
	 */
	public void reset() {
		mnemonic = "invalid";
		operands = new Operand2[0];
		comment = null;
		prefixes = new Prefixes();
	}
}
