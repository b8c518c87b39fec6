package obrilia;

/** Flow transformations of regions */
public class RegionTransform extends DecompilerPass
{
    private final ProgramData regInfo;

    /** Transforms the regions of the function */
    public RegionTransform(ProgramData regInfo)
    {
        super("regio_transform", "Flow transformations of regions", DumpLevel.REGIONS);
        this.regInfo = regInfo;
    }

    @Override public void run(MethodContext methodContext, Decompiler decompiler)
    {
        cleanUpRegions(decompiler);

        // Propagate register values
        new Simplifier(true, false, regInfo).run(methodContext, decompiler);
        new Simplifier(true, true, regInfo).run(methodContext, decompiler);

        // The four Simplifier runs cover every (ignoreAliases, ccCmpOnly) combination in this
        // order: (true, false), (true, true), (false, false), (false, true). As a result,
        // expressions with a shallow program-data match are held back in the first two runs.
        new Simplifier(false, false, regInfo).run(methodContext, decompiler);
        new Simplifier(false, true, regInfo).run(methodContext, decompiler);

        new PropagateMemValuesPass().run(methodContext, decompiler);

        // Unused definitions go before the final region pass runs.
        DataFlowSets configInfo = decompiler.getDataFlow();
        decompiler.setDataFlow(configInfo);
        // Passes true where RegionConstructor passes its keepRegions flag.
        decompiler.runPass(true);
    }

    public void cleanUpRegions(Decompiler decompiler)
    {
        new TernaryRewriter(decompiler, decompiler.getFinalPass()).transform();

        new CallEdgeBuilder(decompiler).computeEdges();
    }
}
