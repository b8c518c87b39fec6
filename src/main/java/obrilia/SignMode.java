/*
 * Signedness modes that OpDescriptor.apply uses to pick operand conversion.
 */
package obrilia;

public enum SignMode {
    signed,
    unsigned,
    noSign,
    unknown
}
