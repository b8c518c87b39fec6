/*
 * Output formats a pass may ask for after it runs; NONE disables dumping.
 */
package obrilia;

public enum DumpLevel {
    NONE, DOT_BLOCKS, DOT_STATEMENTS, REGIONS, ASM_LINES, ASM_BLOCKS, STATEMENTS, STATEMENTS_WITH_DEPS, STATEMENTS_WITH_LOADS, STATEMENTS_WITH_STORES
}
