/*
 * Mutable record of one decoded instruction, with up to two operands.
 */
package obrilia;

public class Instruction {
	public String mnemonic;
	public String operand1;
	public String operand2;
	public long address; // Instruction pos
	public int size; // size in bytes
	
	/**
	 * Keeps size so the stream still advances past the instruction.
	 */
	public void reset(int size) {
		this.mnemonic="unknown";
		this.size=size;
		this.operand1=null;
		this.operand2=null;
	}
}
