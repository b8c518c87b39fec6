/*
 * A piece of styled text with an optional tooltip and click action, plus a mutable selected flag,
 * which is its only changing state. When the style is selectable and the span is selected, the
 * color getters return fixed selection colors instead of the style's; otherwise the style's colors
 * come through unchanged. The shorter constructors default tooltip and action to null and
 * closeOnSelect to false.
 */
package obrilia;

import java.awt.Color;

import javax.annotation.Nullable;

/**
 * Represents a text span (fragment)
 */
public class TextSpan {
    private final String text;
    private final SpanStyle style;
    @Nullable private final String tooltip;
    @Nullable private final Runnable action;
    private final boolean closeOnSelect;

    /**
     * Starts false and is not copied by SpanBuilder.
     */
    private boolean selected;

    public TextSpan(final String text, final SpanStyle style) {
        this(text, style, null);
    }

    public TextSpan(final String text, final SpanStyle style, @Nullable final String tooltip) {
        this(text, style, tooltip, null);
    }

    public TextSpan(
            final String text, final SpanStyle style,
            @Nullable final String tooltip,
            @Nullable final Runnable action) {
        this(text, style, tooltip, action, false);
    }

    public TextSpan(
            final String text, final SpanStyle style,
            @Nullable final String tooltip,
            @Nullable final Runnable action,
            final boolean closeOnSelect) {
        this.text = text;
        this.style = style;
        this.tooltip = tooltip;
        this.action = action;
        this.closeOnSelect = closeOnSelect;
        selected = false;
    }

    public Color getBackground() {
        // Selected and selectable gives LIGHT_GRAY; a non-selectable style ignores selection
        // entirely.
        if (style.isSelectable() && selected)
            return Color.LIGHT_GRAY;
        else
            return style.getBackground();
    }

    public Color getForeground() {
        // Together with the light gray background, selection switches the text to WHITE.
        if (style.isSelectable() && selected)
            return Color.WHITE;
        else
            return style.getForeground();
    }

    @Nullable
    public String getTooltip() {
        return tooltip;
    }

    @Override
    public String toString() {
        return "Span{" +
                "text='" + text + '\'' +
                ", tooltip='" + tooltip + '\'' +
                ", style=" + style +
                ", selected=" + selected +
                '}';
    }

    public SpanStyle getStyle() {
        return style;
    }

    @Nullable
    public Runnable getAction() {
        return action;
    }

    public boolean isCloseOnSelect() {
        return closeOnSelect;
    }

    public String getText() {
        return text;
    }

    /**
     * Has a visible effect only when the style is selectable.
     */
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }
}
