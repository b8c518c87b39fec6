/*
 * A marker interface with no members; LongValuedWrapper's single-child constructor asserts that
 * its child implements it.
 */
package obrilia;

public interface Tagged { }
