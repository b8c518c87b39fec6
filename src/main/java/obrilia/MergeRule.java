/*
 * Folds two expressions of equal size to the second one, and returns null when their sizes differ.
 */
package obrilia;

class MergeRule extends BinaryFolder {
    final BasicBlock2 owner;

    MergeRule(final BasicBlock2 owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 fold(Expression2 a, Expression2 b) {
        if(a.size == b.size) return b;
        return null;
    }
}
