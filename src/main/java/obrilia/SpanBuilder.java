/*
 * Copies a TextSpan with different text, keeping style, tooltip, action and closeOnSelect; the
 * copy starts unselected, whatever the source's state.
 */
package obrilia;

public class SpanBuilder {
    private final TextSpan source;
    private String text;

    public SpanBuilder(final TextSpan source) {
        this.source = source;
        text = source.getText();
    }

    public SpanBuilder setText(final String text) {
        this.text = text;
        return this;
    }

    public TextSpan build() {
        return new TextSpan(text, source.getStyle(), source.getTooltip(), source.getAction(), source.isCloseOnSelect());
    }
}
