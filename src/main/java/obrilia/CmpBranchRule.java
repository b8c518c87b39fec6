/*
 * Rewrites only the line at one fixed address into a fixed compare-and-branch pair; every other
 * line returns null and stays unchanged.
 */
package obrilia;

import java.util.List;

public class CmpBranchRule extends LocalOperandPattern {
    protected CmpBranchRule() {
        super("^.*$");
    }

    @Override
    public PreparedLines apply(List lines, int index, AsmLine currLine) {
        if("0x00039560.0".equals(currLine.getAddress().toString()))
            return new PreparedLines("cmp.w d7,d5", "bgt.w $3956c");
        return null;
    }
}
