/*
 * A per-block record about one variable: whether the block uses it, uses it before defining it, or
 * defines it, along with generation numbers for phi sources and for the value leaving the block.
 * outgoingExpression, phiFunction and processed are mutable and start as null, null and false.
 * validate asserts that a use before definition has at least one phi source.
 */
package obrilia;

import java.util.Set;

class InfoValue
{
    private final boolean useInBlock;
    final boolean useInBlockBeforeDefine, definesInBlock;
    /**
     * Must be non-null when useInBlockBeforeDefine is set, because validate dereferences it.
     */
    Set<Integer> phiSrcGens;
    int outgoingBlockGen;

    Expression2 outgoingExpression;
    Register phiFunction;
    boolean processed;

    InfoValue(boolean useInBlock, boolean useInBlockBeforeDefine, boolean definesInBlock, Set<Integer> phiSrcGens, int outgoingBlockGen)
    {
        this.useInBlock = useInBlock;
        this.useInBlockBeforeDefine = useInBlockBeforeDefine;
        this.definesInBlock = definesInBlock;
        this.phiSrcGens = phiSrcGens;
        this.outgoingBlockGen = outgoingBlockGen;
    }

    /**
     * Does nothing unless Java assertions are enabled.
     */
    public void validate()
    {
        if (useInBlockBeforeDefine)
            assert !phiSrcGens.isEmpty() : phiSrcGens + " this=" + this;
    }

    @Override
    public String toString()
    {
        return "InfoValue{" +
                "useInBlock=" + useInBlock +
                ", useInBlockBeforeDefine=" + useInBlockBeforeDefine +
                ", definesInBlock=" + definesInBlock +
                ", phiSrcGens=" + phiSrcGens +
                ", outgoingBlockGen=" + outgoingBlockGen +
                ", outgoingExpression=" + outgoingExpression +
                ", phiFunction=" + phiFunction +
                ", processed=" + processed +
                '}';
    }
}
