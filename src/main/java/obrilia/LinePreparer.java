/*
 * Base class for rewrites applied to a buffer of assembly lines. A subclass supplies a regular
 * expression that must match a line's whole mnemonic, a lookahead count and whichever hooks
 * prepare consults. apply walks the buffer and replaces each matched line, plus any extra lines
 * the result names, with newly parsed lines. It then renumbers the sub addresses of the run of
 * lines sharing the original address and rewrites jump operands that pointed into that run.
 * formatAddress decides how an address is written back into operand text.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public abstract class LinePreparer {
    private static final Log logger = Log.get(LinePreparer.class);
    private final Pattern pattern;
    /**
     * Number of lines that must follow a match for prepare to be called; the constructor asserts
     * it stays below maxLookahead.
     */
    private final int lookahead;
    private final boolean enabled;
    private static final Pattern labelPattern = Pattern.compile("^(L[0-9a-zA-Z_]+):(.*)$");
    /**
     * Also read by LineBuffer, which stops emitting once no more than this many lines would remain
     * past the next top-level line.
     */
    public static int maxLookahead = 15;

    protected LinePreparer(String filter) {
        this(filter, 0);
    }

    protected LinePreparer(String filter, int lookahead) {
        this(filter, lookahead, true);
    }

    protected LinePreparer(String filter, int lookahead, boolean enabled) {
        assert lookahead < maxLookahead;

        this.pattern = Pattern.compile(filter);
        this.lookahead = lookahead;
        this.enabled = enabled;
    }

    /**
     * The lines that replace the line at index, or null to keep it. The preparers give them under
     * one of the names below (expand, rewrite, apply, match, transform), which all end here.
     */
    @Nullable
    protected PreparedLines prepare(List<AsmLine> lines, int index, AsmLine line) {
        PreparedLines result = expand(lines, index, line);
        if (result == null) {
            result = rewrite(lines, index, line);
        }
        if (result == null) {
            result = apply(lines, index, line);
        }
        if (result == null) {
            result = match(lines, index, line);
        }
        if (result == null) {
            result = transform(lines, index, line);
        }
        return result;
    }

    @Nullable
    protected PreparedLines expand(List<AsmLine> lines, int index, AsmLine line) {
        return null;
    }

    @Nullable
    protected PreparedLines rewrite(List<AsmLine> lines, int index, AsmLine line) {
        return null;
    }

    @Nullable
    protected PreparedLines apply(List<AsmLine> lines, int index, AsmLine line) {
        return null;
    }

    @Nullable
    protected PreparedLines match(List<AsmLine> lines, int index, AsmLine line) {
        return null;
    }

    @Nullable
    protected PreparedLines transform(List<AsmLine> lines, int index, AsmLine line) {
        return null;
    }

    public void apply(List<AsmLine> buffer, AbstractCallEmitter asmLines, MethodContext methodContext) {
        asmLines.processTasks(buffer);
        this.onStart(buffer);

        Monitor monitor = methodContext.createMonitor("Preprocess " + this.getClass().getSimpleName(), buffer.size());

        for(int i = 0; i < buffer.size(); ++i) {
            int origIndex = i;
            AsmLine line = (AsmLine)buffer.get(i);
            monitor.addBytes(1);
            // A line is prepared only when at least lookahead lines follow it, so hooks may read
            // lines[index + lookahead].
            if (this.pattern.matcher(line.mnemonic).matches() && buffer.size() - 1 >= i + this.lookahead) {
                PreparedLines prepared;
                try {
                    prepared = this.prepare(buffer, i, line);
                } catch (Throwable e) {
                    throw new RuntimeException("The preparer " + this.getClass().getSimpleName() + " failed to replace line " + line, e);
                }

                if (prepared != null) {
                    // Addresses are worked out before removal because they are anchored on the
                    // matched line's address; this step also strips label definitions from
                    // prepared.newLines in place.
                    List<CodeAddress> addresses = this.expandLabels(line.getAddress(), prepared.newLines);

                    int removedSize = 0;
                    int j;
                    // Removes the matched line and the extraLines lines after it, summing their
                    // sizes so the first new line carries all the bytes. Example: replacing a
                    // 4-byte line and a 2-byte line with three lines gives sizes +6, +0 and +0.
                    for(j = 0; j < prepared.extraLines + 1; ++j) {
                        AsmLine lineToRemove = (AsmLine)buffer.remove(i);
                        removedSize += lineToRemove.getSize();
                    }

                    for(j = 0; j < prepared.newLines.size(); ++j) {
                        String newLine = (String)prepared.newLines.get(j);
                        CodeAddress address = (CodeAddress)addresses.get(j);
                        assert address != null : "Can not find mapping of " + j + " in orig line " + line;

                        if (removedSize > 0) {
                            address = address.withSub(0);
                        }

                        String sizeSuffix = String.format("+%d", removedSize);
                        removedSize = 0;
                        String nextLineText = address + sizeSuffix + ' ' + newLine;
                        AsmLine newAsmLine = AsmLineParser.parse(nextLineText);
                        asmLines.processTask(newAsmLine);
                        buffer.add(i, newAsmLine);
                        ++i;
                    }

                    // After n insertions, i points past the new lines. Stepping back one lets the
                    // loop's increment land on the first line after the replacement, so this
                    // preparer never matches the new lines again. An empty replacement resumes at
                    // origIndex.
                    --i;
                    int runStart = this.findRunStart(buffer, origIndex, line.getAddress());
                    // The min keeps the end inside the buffer when an empty replacement removed
                    // the last lines and origIndex equals the size.
                    int runEnd = Math.min(this.findRunEnd(buffer, origIndex, line.getAddress()), buffer.size() - 1);
                    this.remapLabels(asmLines, buffer, runStart, runEnd);
                }
            }
        }

        monitor.markClosed(true);
    }

    protected void onStart(List<AsmLine> buffer) {
    }

    /**
     * Renumbers the subs of lines start..end to 0, 1, 2 in buffer order, then rewrites any jump
     * operand whose target lies in the run, matching targets to operands by position. Example:
     * subs 0, 1000 and 1001 become 0, 1 and 2, and a jump to sub 1001 is rewritten to point at sub
     * 2.
     */
    private void remapLabels(AbstractCallEmitter asmLines, List<AsmLine> buffer, int start, int end) {
        int nextSub = 0;
        Map<CodeAddress, CodeAddress> remap = new HashMap();

        int i;
        AsmLine line;
        for(i = start; i <= end; ++i) {
            line = (AsmLine)buffer.get(i);

            assert !remap.containsKey(line.getAddress());

            remap.put(line.getAddress(), line.getAddress().withSub(nextSub));
            ++nextSub;
        }

        for(i = start; i <= end; ++i) {
            line = (AsmLine)buffer.get(i);
            CodeAddress[] targets = line.getTargetArray();

            for(int k = 0; k < targets.length; ++k) {
                CodeAddress target = targets[k];
                if (target != null) {
                    if (remap.containsKey(target)) {
                        line.operands[k] = this.formatAddress((CodeAddress)remap.get(target));
                    } else if (logger.isDebugEnabled()) {
                    }
                }
            }

            line.setAddress((CodeAddress)remap.get(line.getAddress()));
            asmLines.processTask(line);
        }

    }

    /**
     * Gives new line i the temporary address anchor with sub 1000 + i, and turns each leading
     * "Lname:" into a mapping from that label to the line's address. A second pass replaces the
     * label text anywhere in the new lines with the formatted address. Example: "Lx: nop" followed
     * by "bra Lx" become " nop" and a branch to sub 1000.
     */
    private List<CodeAddress> expandLabels(CodeAddress anchor, List<String> newLines) {
        Map<String, CodeAddress> replacements = new HashMap();
        List<CodeAddress> addresses = new ArrayList();

        for(int i = 0; i < newLines.size(); ++i) {
            String newLine = (String)newLines.get(i);
            Matcher matcher = labelPattern.matcher(newLine);
            CodeAddress addr = anchor.withSub(1000 + i);
            addresses.add(addr);
            if (matcher.matches()) {
                String label = matcher.group(1);
                newLines.set(i, matcher.group(2));
                replacements.put(label, addr);
            }
        }

        for(int i = 0; i < newLines.size(); ++i) {
            String newLine = (String)newLines.get(i);
            Iterator entries = replacements.entrySet().iterator();

            while(entries.hasNext()) {
                Map.Entry<String, CodeAddress> entry = (Map.Entry)entries.next();
                newLine = newLine.replace((CharSequence)entry.getKey(), this.formatAddress((CodeAddress)entry.getValue()));
            }

            newLines.set(i, newLine);
        }

        return addresses;
    }

    protected abstract String formatAddress(CodeAddress address);

    /**
     * Walks back while the previous line has the same address and space, giving the first index of
     * the run; findRunEnd mirrors this going forward.
     */
    private int findRunStart(List<AsmLine> buffer, int index, CodeAddress origAddress) {
        int i;
        for(i = index; i > 0 && this.sameLocation(origAddress, ((AsmLine)buffer.get(i - 1)).getAddress()); --i) {
        }

        return i;
    }

    private int findRunEnd(List<AsmLine> buffer, int index, CodeAddress origAddress) {
        int i;
        for(i = index; i < buffer.size() - 1 && this.sameLocation(origAddress, ((AsmLine)buffer.get(i + 1)).getAddress()); ++i) {
        }

        return i;
    }

    private boolean sameLocation(CodeAddress a1, CodeAddress a2) {
        return a1.address == a2.address && a1.getSpace().equals(a2.getSpace());
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
