/*
 * Holds a register that is assigned a register-plus-constant sum, together with that constant.
 */
package obrilia;

class ReplacementPair {
    final Register variable;
    final IntConstant source;

    ReplacementPair(final Register variable, final IntConstant source) {
        this.variable = variable;
        this.source = source;
    }
}
