package obrilia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Read-only listing of styled rows in a fixed-width font. Painting marks the highlights given by a
 * HighlightManager; clicking a span runs its action, and dragging over spans of a selectable style
 * selects them.
 */
public class TextView extends JComponent {
    private static final int MARGIN = 4;

    private final List<TextRow> rows;
    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    private final Font boldFont = font.deriveFont(Font.BOLD);
    public final int rowHeight;
    private final int charWidth;
    private final int ascent;

    /** Keys are zero-based row indexes, values lists of Highlight. */
    private Map highlights = Collections.emptyMap();
    /** Row and span index of the first and last selected span, or null. */
    @Nullable private int[] selectionStart;
    @Nullable private int[] selectionEnd;

    public TextView(final List<TextRow> rows) {
        this.rows = rows;
        final FontMetrics fm = getFontMetrics(font);
        rowHeight = fm.getHeight();
        charWidth = fm.charWidth('m');
        ascent = fm.getAscent();
        setFont(font);
        setOpaque(true);
        setBackground(Color.WHITE);
        setFocusable(true);
        ToolTipManager.sharedInstance().registerComponent(this);

        int columns = 0;
        for (final TextRow row : rows)
            columns = Math.max(columns, row.getText().length());
        setPreferredSize(new Dimension(2 * MARGIN + columns * charWidth, rows.size() * rowHeight));

        final MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                requestFocusInWindow();
                final int[] at = spanAt(e.getX(), e.getY());
                clearSelection();
                if (at != null && spanOf(at).getStyle().isSelectable()) {
                    selectionStart = at;
                    selectionEnd = at;
                    markSelection(true);
                }
                repaint();
            }

            @Override
            public void mouseDragged(final MouseEvent e) {
                final int[] at = spanAt(e.getX(), e.getY());
                if (selectionStart != null && at != null && spanOf(at).getStyle().isSelectable()) {
                    markSelection(false);
                    selectionEnd = at;
                    markSelection(true);
                    repaint();
                }
            }

            @Override
            public void mouseClicked(final MouseEvent e) {
                final int[] at = spanAt(e.getX(), e.getY());
                if (at != null && spanOf(at).getAction() != null)
                    spanOf(at).getAction().run();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public List<TextRow> getRows() {
        return rows;
    }

    public void setHighlights(final Map highlights) {
        this.highlights = highlights;
        repaint();
    }

    public Rectangle getRowBounds(final int row) {
        return new Rectangle(0, row * rowHeight, getWidth(), rowHeight);
    }

    private int rowAt(final int y) {
        return y / rowHeight;
    }

    /**
     * Row index and span index of the span under the point, or null.
     */
    @Nullable
    private int[] spanAt(final int x, final int y) {
        final int row = rowAt(y);
        if (row < 0 || row >= rows.size())
            return null;
        final int column = (x - MARGIN) / charWidth;
        if (x < MARGIN)
            return null;
        int pos = 0;
        final List<TextSpan> spans = rows.get(row).getSpans();
        for (int i = 0; i < spans.size(); i++) {
            pos += spans.get(i).getText().length();
            if (column < pos)
                return new int[]{row, i};
        }
        return null;
    }

    private TextSpan spanOf(final int[] at) {
        return rows.get(at[0]).getSpans().get(at[1]);
    }

    private static int compare(final int[] a, final int[] b) {
        return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]);
    }

    /**
     * Marks every selectable span from the selection start to its end, in reading order.
     */
    private void markSelection(final boolean selected) {
        final int[] from = compare(selectionStart, selectionEnd) <= 0 ? selectionStart : selectionEnd;
        final int[] to = from == selectionStart ? selectionEnd : selectionStart;
        for (int row = from[0]; row <= to[0]; row++) {
            final List<TextSpan> spans = rows.get(row).getSpans();
            final int first = row == from[0] ? from[1] : 0;
            final int last = row == to[0] ? to[1] : spans.size() - 1;
            for (int i = first; i <= last; i++) {
                if (spans.get(i).getStyle().isSelectable())
                    spans.get(i).setSelected(selected);
            }
        }
    }

    private void clearSelection() {
        if (selectionStart != null)
            markSelection(false);
        selectionStart = null;
        selectionEnd = null;
    }

    /**
     * The first and the last selected span in reading order, or null when nothing is selected.
     */
    @Nullable
    public TextSpan[] getSelectedSpans() {
        if (selectionStart == null)
            return null;
        final boolean forward = compare(selectionStart, selectionEnd) <= 0;
        return new TextSpan[]{spanOf(forward ? selectionStart : selectionEnd), spanOf(forward ? selectionEnd : selectionStart)};
    }

    @Override
    public String getToolTipText(final MouseEvent e) {
        final int[] at = spanAt(e.getX(), e.getY());
        return at == null ? null : spanOf(at).getTooltip();
    }

    @Override
    protected void paintComponent(final Graphics g) {
        final Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        final int firstRow = Math.max(0, rowAt(clip.y));
        final int lastRow = Math.min(rows.size() - 1, rowAt(clip.y + clip.height));
        for (int row = firstRow; row <= lastRow; row++)
            paintRow(g, row);
    }

    private void paintRow(final Graphics g, final int row) {
        final int top = row * rowHeight;
        Color textColor = null;
        final List rowHighlights = (List) highlights.get(row);
        if (rowHighlights != null) {
            for (final Object o : rowHighlights) {
                final Highlight h = (Highlight) o;
                g.setColor(h.getStyle().getForeground());
                if (h.isWholeLine()) {
                    g.fillRect(0, top, getWidth(), rowHeight);
                    // A whole-line highlight with a second colour also sets the text colour.
                    if (h.getStyle().getBackground() != null)
                        textColor = h.getStyle().getBackground();
                } else {
                    g.fillRect(MARGIN + h.getStart() * charWidth, top, h.getLength() * charWidth, rowHeight);
                }
            }
        }
        int x = MARGIN;
        for (final TextSpan span : rows.get(row).getSpans()) {
            final int width = span.getText().length() * charWidth;
            if (span.getBackground() != null) {
                g.setColor(span.getBackground());
                g.fillRect(x, top, width, rowHeight);
            }
            g.setFont(span.getStyle().isBold() ? boldFont : font);
            g.setColor(textColor != null ? textColor : span.getForeground());
            g.drawString(span.getText(), x, top + ascent);
            x += width;
        }
    }
}
