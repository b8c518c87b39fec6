/*
 * Immutable pairing of a table type and a value with the expressions attached to them.
 */
package obrilia;

public class OpcodeEntry {
	public final OpcodeTableType tableType;
	public final int value;
	public final Expression[] entries;
	
	public OpcodeEntry(OpcodeTableType tableType, int value, Expression... entries) {
		this.tableType = tableType;
		this.value = value;
		this.entries = entries;
	}
}
