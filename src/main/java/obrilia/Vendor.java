/*
 * Enumerates two processor vendors as constants, with no behaviour attached.
 */
package obrilia;

public enum Vendor { AMD, INTEL }
