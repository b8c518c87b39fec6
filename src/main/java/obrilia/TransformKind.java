/*
 * Passed to TransformationExtractor.extract; each subclass decides what each kind selects.
 */
package obrilia;

public enum TransformKind {
    MAY_CHANGE_CONTROL_FLOW,  SYNTAX_SUGAR;
}
