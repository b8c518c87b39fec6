/*
 * Names the three classes that addChild2 gives a comparison operand.
 */
package obrilia;

enum OperandKind {
    Normal, Number, Negated
}
