package obrilia;

public class DecompileResult {
    private ControlFlowGraph asmGraph;
    private ControlFlowGraph rawGraph;
    private FlagSetter finalGraph;
    private Decompiler function;
    private Throwable error;
    /**
     * Each count starts at -1, meaning not computed; FunctionInfoView leaves out any row whose
     * count is still -1, so 0 stays distinct from unknown.
     */
    private int asmLineCount = -1;
    private boolean partial;
    private int loopCount = -1;
    private int ifCount = -1;
    private int callCount = -1;
    private int statementCount = -1;

    public void setAsmGraph(ControlFlowGraph asmGraph) {
        this.asmGraph = asmGraph;
    }

    public ControlFlowGraph getAsmGraph() {
        return asmGraph;
    }

    public void setRawGraph(ControlFlowGraph rawGraph) {
        this.rawGraph = rawGraph;
    }

    public void setFinalGraph(FlagSetter finalGraph) {
        this.finalGraph = finalGraph;
    }

    public ControlFlowGraph getRawGraph() {
        return rawGraph;
    }

    public FlagSetter getFinalGraph() {
        return finalGraph;
    }

    public void setFunction(Decompiler function) {
        this.function = function;
    }

    public Decompiler getFunction() {
        return function;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public void setAsmLineCount(int asmLineCount) {
        this.asmLineCount = asmLineCount;
    }

    public int getAsmLineCount() {
        return asmLineCount;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setIfCount(int ifCount) {
        this.ifCount = ifCount;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public int getIfCount() {
        return ifCount;
    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }

    public void setStatementCount(int statementCount) {
        this.statementCount = statementCount;
    }

    public int getCallCount() {
        return callCount;
    }

    public int getStatementCount() {
        return statementCount;
    }
}
