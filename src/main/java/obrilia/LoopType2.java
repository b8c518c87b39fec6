/*
 * Lists the eight loop kinds that LoopPattern.classifyLoop can return.
 */
package obrilia;

public enum LoopType2 {
  InfiniteLoop,
  JumpsInChain,
  MultipleEntryBlocks,
  MultipleExitTargetsInOneBlock,
  MultipleExitTargets,

  Linear,
  HeadControlled,
  TailControlled
}
