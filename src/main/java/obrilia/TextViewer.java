package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Puts a TextView in a panel with a find field. Ctrl+F shows the field over the top right corner;
 * typing marks every occurrence of the text (ignoring case) and scrolls to the first, Enter moves
 * to the next one and Escape clears the search. With a RangeFinder set, only the part of each row
 * it gives is searched.
 */
public class TextViewer {
    private static final int FIELD_WIDTH = 200;

    private final TextView view;
    private final HighlightManager highlighter;
    private final JTextField searchField = new JTextField();
    @Nullable private RangeFinder rangeFinder;
    @Nullable private TextIndex index;
    private JLayeredPane layers;
    private Component content;
    private List<TextOccurrence> occurrences = new ArrayList<>();
    private int current = -1;

    public TextViewer(final TextView view) {
        this.view = view;
        this.highlighter = new HighlightManager(view);
        searchField.setVisible(false);
        searchField.getDocument().addDocumentListener(new DocumentUpdateListener(this));
        searchField.addFocusListener(new FocusLostListener(this));
        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "next");
        searchField.getActionMap().put("next", new RefreshAction(this));
        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "reset");
        searchField.getActionMap().put("reset", new ResetAction(this));
        view.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                final int row = e.getY() / view.rowHeight;
                if (row < view.getRows().size())
                    highlighter.setSelectedIndex(row);
            }
        });
    }

    public HighlightManager getHighlighter() {
        return highlighter;
    }

    /**
     * Restricts the search to the part of each row that the finder gives.
     */
    public void setRangeFinder(final RangeFinder rangeFinder) {
        this.rangeFinder = rangeFinder;
        this.index = null;
    }

    public int getLineHeight() {
        return view.rowHeight;
    }

    public JComponent getComponent() {
        return view;
    }

    @Nullable
    public TextSpan[] getSelectedSpans() {
        return view.getSelectedSpans();
    }

    public void scrollToLine(final int line) {
        view.scrollRectToVisible(view.getRowBounds(line));
        highlighter.setSelectedIndex(line);
    }

    /**
     * Lays the find field over content, which shows the view inside scrollPane.
     */
    public Component wrap(final Component content, final JScrollPane scrollPane) {
        this.content = content;
        layers = new JLayeredPane();
        layers.add(content, JLayeredPane.DEFAULT_LAYER);
        layers.add(searchField, JLayeredPane.PALETTE_LAYER);
        layers.addComponentListener(new ResizeListener(this));
        final AbstractAction find = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                searchField.setVisible(true);
                onResize();
                searchField.requestFocusInWindow();
                searchField.selectAll();
            }
        };
        final KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        layers.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlF, "find");
        layers.getActionMap().put("find", find);
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(layers, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(400, 300));
        return panel;
    }

    final void onResize() {
        content.setBounds(0, 0, layers.getWidth(), layers.getHeight());
        final int height = searchField.getPreferredSize().height;
        final int x = Math.max(0, layers.getWidth() - FIELD_WIDTH - 24);
        searchField.setBounds(x, 4, Math.min(FIELD_WIDTH, layers.getWidth()), height);
        layers.revalidate();
    }

    /**
     * An empty find field is put away when it loses the focus.
     */
    final void onFocusLost() {
        if (searchField.getText().isEmpty())
            searchField.setVisible(false);
    }

    /**
     * Clears the search and puts the find field away.
     */
    final void reset() {
        searchField.setText("");
        searchField.setVisible(false);
        view.requestFocusInWindow();
    }

    /**
     * Moves to the next occurrence, after the last one back to the first.
     */
    final void refresh() {
        if (occurrences.isEmpty())
            return;
        select((current + 1) % occurrences.size());
    }

    final void onDocumentUpdate() {
        occurrences = find(searchField.getText());
        current = -1;
        highlighter.setOccurrences(occurrences);
        if (!occurrences.isEmpty())
            select(0);
    }

    private List<TextOccurrence> find(final String what) {
        final List<TextOccurrence> found = new ArrayList<>();
        if (what.isEmpty())
            return found;
        if (index == null) {
            index = rangeFinder == null
                    ? TextIndexFactory.createIndex(view.getRows())
                    : TextIndexFactory.createFilteredIndex(view.getRows(), rangeFinder);
        }
        final String text = index.getText().toLowerCase(Locale.ROOT);
        final String needle = what.toLowerCase(Locale.ROOT);
        for (int at = text.indexOf(needle); at != -1; at = text.indexOf(needle, at + 1))
            found.add(index.regionAt(at, needle.length()));
        return found;
    }

    private void select(final int i) {
        if (current != -1)
            occurrences.get(current).setSelected(false);
        current = i;
        final TextOccurrence occurrence = occurrences.get(i);
        occurrence.setSelected(true);
        highlighter.setOccurrences(occurrences);
        final TextRegion first = (TextRegion) occurrence.getRegions().get(0);
        view.scrollRectToVisible(view.getRowBounds(first.getLine()));
    }
}
