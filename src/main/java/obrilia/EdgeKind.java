/*
 * Classes one branch of an if/else start block as if-jump, join or neither.
 */
package obrilia;

public enum EdgeKind {
  unrelated,
  ifJump,
  fallThrough
}
