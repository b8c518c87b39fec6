/*
 * Stores one OutputValue per row for 2^varCount rows, where bit i of the row index is the value of
 * variable i. Rows stay null until setOutput fills them, so both formatters need every row set;
 * the counts and index sets just scan the array. toSumOfProducts turns each true row into a full
 * product term and each don't-care row into a flagged one.
 */
package obrilia;

import java.util.HashSet;
import java.util.Set;

/**
 * A truth table over a number of input variables.
 */
public class TruthTable {

	public SumOfProducts toSumOfProducts() {

		SumOfProducts sum = new SumOfProducts();

		int cnt = rowCount();
		for (int row = 0; row < cnt; row++) {

			if (getOutput(row) == OutputValue.True)
				sum.add(makeTerm(row, false));
			
			if (getOutput(row) == OutputValue.DontMatter)
				sum.add(makeTerm(row, true));
		}
		
		return sum;
	}

	private Term makeTerm(int row, boolean constant) {
		
		// Builds a minterm with every variable present, e.g. row 6 with three variables gives
		// a'bc: bit 0 clear, bits 1 and 2 set.
		Literal[] literals = new Literal[getVarCount()];
		for (int i = 0; i < varCount; i++)
			literals[i] = bitSet(i, row) ? Literal.Normal : Literal.Negated;
			
		return new ProductTerm(constant, literals);
	}

	private boolean bitSet(int i, int row) {
		return (row & (1 << i)) != 0;
	}

	public Set trueMinterms() {
		return indicesWithValue(OutputValue.True);
	}

	public Set falseMinterms() {
		return indicesWithValue(OutputValue.False);
	}

	public Set indicesWithValue(OutputValue value) {
		Set result = new HashSet();
		for (int i = 0; i < outputs.length; i++) {
			if (outputs[i] == value)
				result.add(i);
		}
		return result;
	}

	private final int varCount;
	private final OutputValue[] outputs;

	public TruthTable(int varCount) {
		this.varCount = varCount;
		// Three variables give 8 rows; varCount must stay below 31 for the shift to give a
		// positive array size.
		outputs = new OutputValue[1 << varCount];
	}

	public void setOutput(int i, OutputValue value) {
		outputs[i] = value;
	}

	public OutputValue getOutput(int i) {
		return outputs[i];
	}

	public int rowCount() {
		return outputs.length;
	}

	public int getVarCount() {
		return varCount;
	}
	
	public int countTrue() {
		return countOf(OutputValue.True);
	}

	public int countFalse() {
		return countOf(OutputValue.False);
	}

	public int countDontCare() {
		return countOf(OutputValue.DontMatter);
	}
	
	private int countOf(OutputValue value) {
		int cnt = 0;
		for (OutputValue cd: outputs) {
			if (cd == value)
				cnt++;
		}
		return cnt;
	}

	public String formatTable() {

		StringBuilder sb = new StringBuilder();
		sb.append("\n");

		for (int i = varCount - 1; i >= 0; i--) {
			sb.append(VariableNames.name(i)).append(" ");
		}

		sb.append("| out\n");

		for (int row = 0; row < outputs.length; row++) {
			OutputValue value = outputs[row];

			for (int i = varCount - 1; i >= 0; i--) {
				boolean bit = bitSet(i, row);
				sb.append(bit ? "1" : "0").append(" ");
			}

			sb.append("| ").append(value.getSymbol()).append("\n");
		}

		return sb.toString();
	}

	public String formatKarnaugh() {

		StringBuilder sb = new StringBuilder();
		sb.append("\n");

		// Splits the variables: the lower varCount/2 label the rows and the rest label the
		// columns, so 5 variables give 2 row variables (4 rows) and 3 column variables (8
		// columns).
		int topVarCount = varCount / 2;
		int leftVarCount = 1 << topVarCount;
		
		int topVarCount2 = varCount - topVarCount;
		int leftVarCount2 = 1 << topVarCount2;

		// One header line per column variable, highest first, shows that variable's bit for each
		// column in Gray-code order.
		for (int i = topVarCount2 - 1; i >= 0; i--) {

			sb.append(StringUtil2.repeat(" ", 2 * topVarCount - 1));

			String name = VariableNames.name(i + topVarCount);
			sb.append(name).append(" |");

			for (int leftIndex = 0; leftIndex < leftVarCount2; leftIndex++) {

				int left = grayCode(leftIndex);

				boolean bit = bitSet(i, left);
				sb.append(" ").append(bit ? "1" : "0");
			}

			sb.append("\n");
		}

		for (int i = topVarCount - 1; i >= 0; i--) {
			String name = VariableNames.name(i);
			sb.append(" ").append(name);
		}

		sb.append("\n");

		for (int topIndex = 0; topIndex < leftVarCount; topIndex++) {
			int top = grayCode(topIndex);

			for (int i = topVarCount - 1; i >= 0; i--) {
				boolean bit = bitSet(i, top);
				sb.append(" ").append(bit ? "1" : "0");
			}

			sb.append(" |");

			for (int leftIndex = 0; leftIndex < leftVarCount2; leftIndex++) {
				int left = grayCode(leftIndex);

				// The column's Gray code fills the high bits and the row's the low bits, e.g. with
				// 2 row variables column code 3 and row code 1 give row 13.
				int row = (left << topVarCount) | top;
				OutputValue value = outputs[row];

				sb.append(" ").append(value.getSymbol());
			}

			sb.append(" \n");
		}

		return sb.toString();
	}

	/**
	 * Consecutive inputs differ in one bit: 0, 1, 2, 3 map to 0, 1, 3, 2.
	 */
	private int grayCode(int i) {
		return i ^ (i >> 1);
	}
}
