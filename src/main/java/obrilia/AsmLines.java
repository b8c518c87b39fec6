/*
 * Static helpers for lists of AsmLine: writing and reading the text listing, checking that code
 * lines follow each other without byte gaps, and testing whether two lines are adjacent. Reading
 * parses each text line with AsmLineParser, so the lines carry no TargetInfo. verifyContiguous
 * reads each visited line's kind, so info must be set on those lines first.
 */
package obrilia;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.WillClose;

public class AsmLines {
    private AsmLines() {
    }

    /**
     * Prints up to five lines on each side of the index to standard error, skipping indexes
     * outside the list.
     */
    public static void printContext(List<AsmLine> lines, int currentIndex) {
        System.err.println();
        for (int o = -5; o <= 5; o++) {
            int i = currentIndex + o;
            if (i >= 0 && i < lines.size()) {
                System.err.printf("[%2d+%2d=%2d]: %s\n", currentIndex, o, i, lines.get(i));
            }
        }
    }

    /**
     * Write the lines, one per text line, to the stream and closes
     * the <code>out</code> argument.
     *
     * @param lines A list of asm lines
     * @param out   Where to write them
     */
    public static void writeLines(final List<AsmLine> lines, @WillClose OutputStream out) {
        // The whole text is built in memory before writing, and the stream is closed even if
        // writing fails.
        StringBuilder b = new StringBuilder(lines.size() * 40);
        for (final AsmLine l : lines) {
            b.append(l.toString()).append("\n");
        }
        try {
            FileUtils.writeString(b.toString(), out);
        } finally {
            FileUtils.close(out);
        }
    }


    /**
     * Read asm lines from a stream and closes it.
     *
     * @param in The stream to read from
     * @return A list of asm lines
     */
    public static List<AsmLine> readLines(@WillClose InputStream in) {
        return FileUtils.readLines(in, text -> {
            assert text != null;
            return AsmLineParser.parse(text);
        });
    }

    public static void verifyContiguous(List<AsmLine> lines, SectionTable st, boolean functionsOnly) {
        // The last line is never checked itself; it is only used as a successor.
        for (int i = 0; i < lines.size() - 1; i++) {
            AsmLine line = lines.get(i);
            // Data, non-code and unknown lines are skipped, as are lines whose address is not
            // plain.
            if (line.getKind().isDataOrNonCode() || line.getKind().isUnknown()) {
                // ignore this one
            } else if (line.getAddress().isPlain()) {
                AsmLine end = null;
                // check if this line has a marker "codeSectionEndMarker"
                boolean hasEndMarker = false;
                // ignore all lines with the same address
                for (int off = i + 1; off < lines.size(); off++) {
                    AsmLine founter = lines.get(off);
                    if (line.getAddress().address != founter.getAddress().address) {
                        end = founter;
                        break;
                    }
                    if (founter.getText().contains("codeSectionEndMarker")) {
                        hasEndMarker = true;
                    }
                }
                if (!functionsOnly && end == null && !hasEndMarker) {
                    throw new RuntimeException("next top level line missing; " +
                            "line=" + line + " index=" + i + " total lines=" + lines.size());
                }
                if (end != null) {
                    assert end.getAddress().sub == 0 : line + " " + end;
                    long dist;
                    // Within one section, the gap is the next start minus this line's end. Across
                    // sections, it is the section limit minus this line's end, so the line must
                    // end exactly at its section's limit. For example, a line at 100 of size 4
                    // followed by one at 106 gives a gap of 2 and throws.
                    Section s = st.findSection(line.getAddress(), 0);
                    Section s2 = st.findSection(end.getAddress(), 0);
                    if (s.equals(s2)) {
                        dist = end.getAddress().address - (line.getAddress().address + line.getSize());
                    } else {
                        dist = s.toRange().getLimit() - (line.getAddress().address + line.getSize());
                    }
                    assert !functionsOnly || s.equals(s2);
                    if (dist != 0) {
                        printContext(lines, i);
                        throw new RuntimeException("There is a gap of " + dist + " bytes between " + line + " and the next line");
                    }
                }
            }
        }
    }

    /**
     * True only for two lines with sub 0 in the same space where the first ends exactly at the
     * second's start, for example 100+4 followed by a line at 104.
     */
    public static boolean isMergeable(AsmLine a, AsmLine b) {
        CodeAddress o0 = a.getAddress();
        CodeAddress o1 = b.getAddress();
        if (o0.sub == 0 && o1.sub == 0) {
            if (o0.getSpace().equals(o1.getSpace())) {
                if (o0.address + a.getSize() == o1.address) {
                    return true;
                }
            }
        }
        return false;
    }
}
