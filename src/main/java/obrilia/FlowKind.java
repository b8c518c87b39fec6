/*
 * How control leaves a loop body entry: falls through, breaks or continues.
 */
package obrilia;

public enum FlowKind {
   NORMAL_FLOW_TO_NEXT,
   WITH_BREAK,
   WITH_CONTINUE,
}
