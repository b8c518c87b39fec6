/*
 * Recognizes an unrolled loop that copies two bytes per pass from ds:[esi] to ds:[edi] until it
 * copies a zero byte, and replaces the loop with one _strcpy macro call.
 */
package obrilia;

import java.util.List;

public class StrcpyRewriter extends FpuHandlerBase {

	protected StrcpyRewriter() {
		super("^l.mov$", 10);
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		if (!"al".equals(line.operands[0]) || !"ds:[esi]".equals(line.operands[1]))
			return null;
		// Lines idx+1 to idx+9 are the loop body; line10 only supplies the address that the loop
		// exits to.
		AsmLine line1 = (AsmLine) lines.get(idx + 1);
		AsmLine line2 = (AsmLine) lines.get(idx + 2);
		AsmLine line3 = (AsmLine) lines.get(idx + 3);
		AsmLine line4 = (AsmLine) lines.get(idx + 4);
		AsmLine line5 = (AsmLine) lines.get(idx + 5);
		AsmLine line6 = (AsmLine) lines.get(idx + 6);
		AsmLine line7 = (AsmLine) lines.get(idx + 7);
		AsmLine line8 = (AsmLine) lines.get(idx + 8);
		AsmLine line9 = (AsmLine) lines.get(idx + 9);
		AsmLine line10 = (AsmLine) lines.get(idx + 10);
		if (!"l.mov ds:[edi],al".equals(line1.getText()) || !"l.cmp al,0x0".equals(line2.getText())
				|| !"l.mov al,ds:[esi+0x1]".equals(line4.getText()) || !"l.add esi,0x2".equals(line5.getText())
				|| !"l.mov ds:[edi+0x1],al".equals(line6.getText()) || !"l.add edi,0x2".equals(line7.getText())
				|| !"l.cmp al,0x0".equals(line8.getText())) {
			return null;
		}
		// check start and ending address
		String head = String.format("0x%x(loc)", line.getAddress().address);
		String tail = String.format("0x%x(loc)", line10.getAddress().address);
		if (!line3.getText().equals("l.jz " + tail) || !line9.getText().equals("l.jnz " + head))
			return null;
		// After the copy, esi and edi are left undefined, al holds the terminating zero and the
		// flags are discarded.
		return new PreparedLines(9, "macro _strcpy,src=ds:[esi],dest=ds:[edi]",
				"undef esi",
				"undef edi",
				"mov al,0x0",
				"trashflags");
	}
}
