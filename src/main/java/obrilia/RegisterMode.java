/*
 * Mode tag stored with each interrupt entry beside its function number.
 */
package obrilia;

enum RegisterMode {
    M_AH,
    M_AX,
}
