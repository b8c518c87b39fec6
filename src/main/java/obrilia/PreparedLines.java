/*
 * The result a LinePreparer returns: how many lines after the matched one are removed along with
 * it, and the text of the lines put in their place. The no-argument form removes just the matched
 * line and inserts nothing.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PreparedLines {
    final int extraLines;
    /**
     * Holds Strings only; LinePreparer.expandLabels rewrites the entries in place.
     */
    final List newLines;

    protected PreparedLines() {
        this.newLines = new ArrayList();
        this.extraLines = 0;
    }

    protected PreparedLines(int extraLines, String line, Object... more) {
        this.newLines = new ArrayList();
        this.extraLines = extraLines;
        this.addLines(line, more);
    }

    protected PreparedLines(int extraLines, AsmLine line, Object... more) {
        this.newLines = new ArrayList();
        this.extraLines = extraLines;
        this.addLines(line, more);
    }

    protected PreparedLines(String line, Object... more) {
        this.newLines = new ArrayList();
        this.extraLines = 0;
        this.addLines(line, more);
    }

    protected PreparedLines(AsmLine line, Object... more) {
        this.newLines = new ArrayList();
        this.extraLines = 0;
        this.addLines(line, more);
    }

    /**
     * Accepts Strings or AsmLines only, using the AsmLine text; any other type throws. A null
     * element throws NullPointerException. A lone array, as in addLines(new Object[] {...}), holds
     * the lines.
     */
    protected final PreparedLines addLines(Object line, Object... more) {
        // A lone array passed as the first argument is spread into its elements. Example: new
        // PreparedLines(1, "a", "b") removes the matched line and the next one, and inserts two
        // lines.
        List<Object> all = new ArrayList(line instanceof Object[] ? Arrays.asList((Object[]) line) : Arrays.asList(line));
        all.addAll(Arrays.asList(more));
        Iterator lines = all.iterator();

        while(lines.hasNext()) {
            Object text = lines.next();
            String lineText;
            if (text instanceof AsmLine) {
                lineText = ((AsmLine)text).getText();
            } else {
                if (!(text instanceof String)) {
                    throw new RuntimeException("The new line must be either a String or an AsmLine but is " + text.getClass() + ": " + text);
                }

                lineText = (String)text;
            }

            this.newLines.add(lineText);
        }

        return this;
    }
}
