package obrilia;

/**
 * Base for control flow alterations.
 */
public abstract class BaseTransform {

    private static final Log logger = Log.get(BaseTransform.class);

    /**
     * Returns true when the graph changed, so the caller can run the transform again.
     */
    public abstract boolean run(ControlFlowGraph<? extends BasicBlock> cfg);

    /**
     * Message hook; the message is discarded.
     */
    protected void log(String format) {}
}
