/*
 * Describes one operand mapping by name, a flag, and up to three child indices of an ObriLiaCall.
 * Each index is shifted by one when it is used, so index 0 selects child 1 of the call.
 * selectPrimary reads the secondary and tertiary indices, dividing one operand by the other when a
 * tertiary index is set. selectSecondary reads the primary index or, when it is -1, returns the
 * call itself.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

final class OperandSpec {
    static final List<OperandSpec> registry = new ArrayList<>();
    final String name;
    final boolean flagged;
    final int primaryIndex;
    final int secondaryIndex;
    /**
     * -1 means no tertiary operand; both create and createFlagged leave it at -1.
     */
    int tertiaryIndex = -1;

    private OperandSpec(final String name, final boolean flagged, final int primaryIndex, final int secondaryIndex, final int tertiaryIndex) {
        this.name = name;
        this.flagged = flagged;
        this.primaryIndex = primaryIndex;
        this.secondaryIndex = secondaryIndex;
        this.tertiaryIndex = tertiaryIndex;
    }

    public static OperandSpec createWithTriple(final String name, final int left, final int right, final int triple) {
        return new OperandSpec(name, false, left, right, triple);
    }

    public static OperandSpec create(final String name, final int left, final int right) {
        return new OperandSpec(name, false, left, right, -1);
    }

    public static OperandSpec createFlagged(final String name, final int left, final int right) {
        return new OperandSpec(name, true, left, right, -1);
    }

    public Expression2 selectPrimary(final Expression2 self) {
        final ObriLiaCall hst = (ObriLiaCall) self;
        if (tertiaryIndex != -1) {
            // Tertiary index present: the result is a DivNode of the two operands, e.g.
            // secondaryIndex 0 and tertiaryIndex 1 combine call children 1 and 2.
            final AssociativeExpr division = new DivNode(hst.getChild(1 + secondaryIndex), hst.getChild(1 + tertiaryIndex));
            division.setParent(hst.getChild(1 + secondaryIndex));
            division.setParent(hst.getChild(1 + tertiaryIndex));
            // Returns a copy of the new node, so the caller never receives the node that was just
            // built.
            return division.copy();
        }
        // Copies the child, so the caller may change the result without touching the call.
        return hst.getChild(1 + secondaryIndex).copy();
    }

    public Expression2 selectSecondary(final Expression2 self) {
        final ObriLiaCall hst = (ObriLiaCall) self;
        // -1 selects the whole call, which is returned as is rather than copied, unlike the child
        // returned below.
        if (primaryIndex == -1) {
            return hst;
        }
        return hst.getChild(1 + primaryIndex);
    }
}
