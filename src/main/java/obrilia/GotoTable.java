/*
 * Expression that holds only the id of a goto table, set once at construction.
 */
package obrilia;

public class GotoTable implements Expression {
	public final int tableId;
	
	public GotoTable(int tableId) {
		this.tableId = tableId;
	}

	@Override
	public String toString() {
		return "GotoTable{" +
				"tableId=" + tableId +
				'}';
	}
}
