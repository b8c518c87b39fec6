/*
 * Source and target address of one jump, as collected by
 * TransformationExtractor.collectJumpTargets.
 */
package obrilia;

public class JumpPair {
    final CodeAddress from;
    final CodeAddress to;

    protected JumpPair(CodeAddress from, CodeAddress to) {
        this.from = from;
        this.to = to;
    }
}
