/*
 * Rewrites a 32-bit indirect jump through a table of 4-byte addresses into one "jmp2" line that
 * names the index register and lists every target. apply checks the operand's shape, takes the
 * entry count from the analysis fixup recorded at the line's address, and marks the table bytes as
 * a data range on the disassembler. It then reads each entry from the disassembler's memory. It
 * returns null when the operand does not fit the pattern or when no fixup exists.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts a jump through a table, e.g.:
 *     l.jmp: [cs:[ecx*4+0x8048808(loc)]]
 *  Into:
 *     jmp2 ecx,0x8048830(loc),0x80488b9(loc),0x8048990(loc),0x8048a07(loc),0x8048b8f(loc),0x8048c44(loc)
 *  and marks the table itself as "jump table N 4-byte entries". */
public class JumpTableHandler extends FpuHandlerBase {
    private static final boolean DEBUG = false;

    final IntelMacroTable disassembler;

    protected JumpTableHandler(IntelMacroTable disassembler) {
        super("^l\\.jmp$");
        this.disassembler = disassembler;
    }

    @Override
    public PreparedLines apply(List lines, int pos, AsmLine lineAddr) {
        assert lineAddr.operands.length == 1;
        if (!lineAddr.operands[0].contains("*") || !lineAddr.operands[0].contains("+"))
            return null;

        // Group 1 is the index register and group 2 the hex table base. The scale must be 4, the
        // segment cs or ds, and "(loc)" is optional, so "cs:[ecx*4+0x8048808(loc)]" yields ecx and
        // 0x8048808.
        Matcher matcher = Pattern.compile("^[cd]s:\\[([a-z]+)[*]4[+](0x[0-9a-f]+)(\\(loc\\))?\\]$").matcher(lineAddr.operands[0]);
        if (!matcher.matches())
            return null;

        String addr = matcher.group(2);
        String reg  = matcher.group(1);

        JumpTableEntry jt = disassembler.analysis.getFixup(lineAddr.getAddress());
        if (jt == null)
            return null;
        assert jt.getMinIndex() == 0;
        // The index range is inclusive, so minimum 0 and maximum 5 give six entries.
        int entries = /* 0..n */ jt.getMaxIndex() - jt.getMinIndex() + 1;

        CodeAddress startAddr   = AddressFactory.parse(addr);
        // The end lies just past the last entry: six entries from 0x8048808 end at 0x8048820. The
        // long multiply keeps large counts from overflowing int.
        CodeAddress endAddr     = AddressFactory.of(startAddr.address + entries * 4L);

        disassembler.addDataRange(startAddr, endAddr, "jump table " + entries + " 4-byte entries");

        List<String> ops = new ArrayList<>();
        for (int i = 0; i < entries; i++) {
            // Entry i is the 32-bit word at base + 4*i.
            CodeAddress entryAddr = AddressFactory.of(disassembler.memory.readDword(startAddr.address + 4L * i));
            ops.add("0x" + entryAddr.addressHex() + "(loc)");
        }

        String o = "jmp2 " + reg + "," + StringUtil2.join(ops, ",");

        return new PreparedLines(o);
    }
}
