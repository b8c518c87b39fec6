/*
 * Checks a stream of lines, ended by null, for byte gaps. Only lines with sub 0 and a second space
 * component not above zero are compared. Two such lines in the same section must abut, with each
 * starting where the previous one ended. The last such line before a section change, a
 * non-code-section line or the end of input must reach the end of its section. Any gap throws a
 * RuntimeException that gives its size.
 */
package obrilia;

import java.util.function.Consumer;

public class SectionGapChecker implements Consumer<AsmLine> {
    private final SectionTable sections;
    private AsmLine lastLine;

    public SectionGapChecker(SectionTable sections) {
        this.sections = sections;
    }

    public void checkLine(AsmLine line) {
        if (line != null) {
            if (line.getInfo().getKind().isNonCodeSection()) {
                this.checkSectionEnd();
                // A non-code line closes the current run, so the next code line starts a fresh
                // comparison.
                this.lastLine = null;
                return;
            }
            assert (line.getAddress().sub == 0) == line.getSize() > 0;

            // Per the assert above, a line with sub above 0 has no positive size, so it is
            // skipped.
            if (line.getAddress().sub > 0){
                return;
            }

            if (line.getAddress().getSpace().second > 0) {
                return;
            }

            if (this.lastLine == null) {
                this.lastLine = line;
                return;
            }

            assert line.getAddress().address > this.lastLine.getAddress().address : "last=" + this.lastLine + " line=" + line;

            Section lastSection = this.sections.findSection(this.lastLine.getAddress(), 0);
            if (this.sections.findSection(line.getAddress(), 0).equals(lastSection)) {
                // Example: a last line at 100 ending at 104, followed by a line at 106, gives a
                // gap of 2.
                long gap = line.getAddress().address - this.lastLine.getEndOffset();
                if (gap != 0L) {
                    throw new RuntimeException("There is a gap of " + gap + " bytes between " + this.lastLine + " and " + line);
                }
            } else {
                long gap = lastSection.toRange().getLimit() - this.lastLine.getEndOffset();
                if (gap != 0L) {
                    throw new RuntimeException("There is a gap of " + gap + " bytes after " + this.lastLine + " till the end of the section");
                }
            }
        } else {
            this.checkSectionEnd();
        }

        this.lastLine = line;
    }

    private void checkSectionEnd() {
        if (this.lastLine != null) {
            Section lastSection = this.sections.findSection(this.lastLine.getAddress(), 0);
            long gap = lastSection.toRange().getLimit() - this.lastLine.getEndOffset();
            if (gap != 0L) {
                throw new RuntimeException("There is a gap of " + gap + " bytes after " + this.lastLine + " till the end of the section " + lastSection);
            }
        }

    }

    @Override
    public void accept(AsmLine line) {
        this.checkLine(line);
    }
}
