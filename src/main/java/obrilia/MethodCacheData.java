/*
 * Holds the function and block tables produced by MethodCache and turns their byte ranges into
 * parsed assembly lines read from a file in the owner's storage. A function entry holds a list of
 * ranges whose text is concatenated before splitting on newlines, while a block entry holds a
 * single range. Key and map accessors return fresh copies, but getBlocks returns the stored map
 * itself.
 */
package obrilia;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class MethodCacheData {
    private final SortedMap functions;
    private final SortedMap blocks;
    /**
     * Taken from MethodCache's assertion status, not this class's, and fixed when the class loads.
     * When true, the key check in getBlockLines is skipped.
     */
    private static final boolean assertionsOff = !MethodCache.class.desiredAssertionStatus();
    final MethodCache owner;

    public MethodCacheData(MethodCache owner, SortedMap functions, SortedMap blocks) {
        this.owner  = owner;
        this.functions = functions;
        this.blocks = blocks;
    }

    public Set<CodeAddress> getFunctionKeys() {
        return new HashSet(functions.keySet());
    }

    public boolean containsFunction(CodeAddress addr) {
        return functions.containsKey(addr);
    }

    public Map  asMap() {
        return new HashMap(functions);
    }

    public SortedMap getBlocks() {
        return blocks;
    }

    public List getFunctionLines(CodeAddress beginAddress) {
        if (!functions.containsKey(beginAddress)) {
            // The message lists every known key to help locate the missing address.
            throw new RuntimeException("Failed to find " + beginAddress + " in the list of all known functions." + " Known are " + functions.keySet());
        }

        StringBuilder sb = new StringBuilder();
        ContextHolder entry = (ContextHolder)functions.get(beginAddress);

        // Ranges are joined before splitting, so a line that spans two adjacent ranges is
        // reassembled whole.
        for (Range range : (List<Range>) entry.items) {
            byte[] bytes = owner.storage.readRange("asm_lines_2_final", range.getStart(), range.getCount());
            sb.append(new String(bytes, StandardCharsets.UTF_8));
        }

        // String.split drops trailing empty strings, so a final newline adds no empty line to
        // parse.
        String[] parts = sb.toString().split("\n");

        List lines = new ArrayList();
        for (String part : parts) {
            lines.add(AsmLineParser.parse(part));
        }

        return lines;
    }

    public List getBlockLines(int blockIndex) {
        if (!assertionsOff && !blocks.containsKey(blockIndex)) {
            throw new AssertionError();
        }

        SpecEntry entry = (SpecEntry)blocks.get(blockIndex);
        Range range = entry.range;
        byte[] bytes = owner.storage.readRange("asm_lines_2_final", range.getStart(), range.getCount());
        String[] parts = (new String(bytes, StandardCharsets.UTF_8)).split("\n");

        List lines = new ArrayList();
        for (String part : parts) {
            lines.add(AsmLineParser.parse(part));
        }

        return lines;
    }
}
