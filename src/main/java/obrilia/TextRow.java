package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One row of a TextView: styled spans shown one after another.
 */
public class TextRow {
    private final List<TextSpan> spans;

    public TextRow(final TextSpan... spans) {
        this(Arrays.asList(spans));
    }

    public TextRow(final List<TextSpan> spans) {
        this.spans = new ArrayList<>(spans);
    }

    public List<TextSpan> getSpans() {
        return spans;
    }

    public String getText() {
        final StringBuilder sb = new StringBuilder();
        for (final TextSpan span : spans)
            sb.append(span.getText());
        return sb.toString();
    }

    /**
     * The whole row as one part, starting at column 0.
     */
    public TextPart getPart() {
        return new TextPart(getText(), 0);
    }
}
