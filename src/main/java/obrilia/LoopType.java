package obrilia;

/**
 * The type of the loop.
 */
public enum LoopType {
    /**
     * Order follows the checks in GeneralLoop.classify, the first match wins.
     */
    InfiniteLoop, JumpsInChain, MultipleEntryBlocks, MultipleExitTargetsInOneBlock, MultipleExitTargets, Linear
}
