/*
 * Section.isText reports TEXT; addDataRange and getTextRanges depend on it.
 */
package obrilia;

public enum SectionKind {
    TEXT,
    DATA,
    BSS;
}
