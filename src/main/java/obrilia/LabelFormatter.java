/*
 * Adds a "(loc)" suffix to every label that the objdump-style formatter produces.
 */
package obrilia;

import obrilia.jarmo.arm64.ObjdumpFormatter;

public class LabelFormatter extends ObjdumpFormatter {
    @Override
    public String formatLabel(long addr) {
        return super.formatLabel(addr)+"(loc)";
    }   
}
