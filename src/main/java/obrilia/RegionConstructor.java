package obrilia;

import java.util.List;

/** Pass that constructs regions. */
public class RegionConstructor extends DecompilerPass
{
    private final boolean keepRegions;

    public RegionConstructor(boolean keepRegions)
    {
        super("region", "construct regions", DumpLevel.REGIONS);
        this.keepRegions = keepRegions;
    }

    @Override public void run(MethodContext methodContext, Decompiler decompiler)
    {
        // Regions are built first, so wrapStatements reads the branch lists of the blocks as they
        // stand after that step.
        decompiler.runPass(this.keepRegions);
        wrapStatements(decompiler);
        decompiler.finishPass();
    }

    /** Stores the negated condition of every branch.
     * @param decompiler*/
    private void wrapStatements(Decompiler decompiler)
    {
        for (BasicBlock2 superBlock : (List<BasicBlock2>) decompiler.getBlocks()) {
            for (Branch branch : (List<Branch>) superBlock.branches) {
                Expression2 condition = branch.getCondition();
                // Save the inverse of the branch condition
                if (condition != null) {
                    // A branch with a null condition gets no saved condition.
                    branch.setSavedCondition(new LogicalNot(condition).copy());
                }
            }
        }
    }
}
