/*
 * Lists the three kinds a RegisterType can be: flag, integer and float.
 */
package obrilia;

public enum RegisterKind {
    Flag,
    Int,
    Float
}
