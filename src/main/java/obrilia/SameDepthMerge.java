package obrilia;

/**
 * Two values can be merged only if they both have the same size.
 */
class SameDepthMerge extends BinaryFolder {
    final BasicBlock2 state;

    SameDepthMerge(BasicBlock2 state) {
        this.state = state;
    }

    @Override
    public Expression2 fold(Expression2 a, Expression2 b) {
        // Values of different sizes yield null, meaning no merge; otherwise the normalized second
        // value is kept.
        if (a.size!=b.size) return null;

        return b.normalize();
    }
}
