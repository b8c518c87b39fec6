package obrilia;

/**
 * The figures of one function that the function list and the info view show: those the analysis
 * counted in its asm, and the result of its last decompilation. A count of -1 is not known.
 */
public class FunctionEntry {
	private final Symbol symbol;
	private int complexity = -1;
	private int statementCount = -1;
	/** One jump count per block, so this is the number of blocks. */
	private int jumpCount = -1;
	/** The blocks that return are the exit blocks. */
	private int returnCount = -1;
	private int callCount = -1;
	/** Calls to builtins and to library functions are not counted apart by the analysis. */
	private final int builtinCallCount = -1;
	private final int libraryCallCount = -1;
	private int lineStart = -1;
	private int lineEnd = -1;
	private DecompileResult result;

	public FunctionEntry(Symbol symbol) {
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setComplexity(int complexity) {
		this.complexity = complexity;
	}

	public int getMcCabe() {
		return complexity;
	}

	public int getAsmMcCabe() {
		return complexity;
	}

	public void setStatementCount(int statementCount) {
		this.statementCount = statementCount;
	}

	public int getAsmStatementCount() {
		return statementCount;
	}

	public void setJumpCount(int jumpCount) {
		this.jumpCount = jumpCount;
	}

	public int getBlockCount() {
		return jumpCount;
	}

	public int getAsmBlockCount() {
		return jumpCount;
	}

	public void setReturnCount(int returnCount) {
		this.returnCount = returnCount;
	}

	public int getExitBlockCount() {
		return returnCount;
	}

	public int getAsmExitBlockCount() {
		return returnCount;
	}

	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}

	public int getUserCallCount() {
		return callCount;
	}

	public int getAsmCallCount() {
		return callCount;
	}

	public int getBuiltinCallCount() {
		return builtinCallCount;
	}

	public int getAsmBuiltinCount() {
		return builtinCallCount;
	}

	public int getLibraryCallCount() {
		return libraryCallCount;
	}

	public int getAsmLibCallCount() {
		return libraryCallCount;
	}

	public void setLineStart(int lineStart) {
		this.lineStart = lineStart;
	}

	public void setLineEnd(int lineEnd) {
		this.lineEnd = lineEnd;
	}

	public void setResult(DecompileResult result) {
		this.result = result;
	}

	/**
	 * Null until the function was decompiled; a failed decompilation has its error set.
	 */
	public DecompileResult getResult() {
		return result;
	}

	public DecompileResult getDecompileResult() {
		return result;
	}
}
