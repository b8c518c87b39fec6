package obrilia;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Writes the comment text to the program for the symbol selected when the area loses focus.
 */
class CommentFocusListener extends FocusAdapter {
    final DecompileView owner;

    CommentFocusListener(DecompileView owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // The selection is read at focus loss, so a comment typed before switching functions is
        // stored under whichever symbol is selected then.
        Symbol symbol = (Symbol) owner.functionCombo.getSelectedItem();
        owner.program.setComment(symbol, owner.commentArea.getText());
    }
}
