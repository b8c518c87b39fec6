/*
 * Expands pusha, pushad, popa and popad into one push or pop per general register, using l. forms
 * for the doubleword versions and w. forms for the word versions. Any other mnemonic the pattern
 * admits gets null. Pushes go ax, cx, dx, bx, stack pointer, bp, si, di, and the pops walk that
 * order backwards.
 */
package obrilia;

import java.util.List;

public class PushaPopaRewriter extends FpuHandlerBase {

	protected PushaPopaRewriter() {
		super("^(push|pop)a.*$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		if("pushad".equals(passedLine.mnemonic)) {
			assert passedLine.operands.length == 0;
			PreparedLines lines = new PreparedLines();
			// The stack pointer is copied to etp before any push, so the fifth push stores its
			// value from before the first push rather than the lowered one.
			lines.addLines("mov etp,esp");
			lines.addLines("l.push eax");
			lines.addLines("l.push ecx");
			lines.addLines("l.push edx");
			lines.addLines("l.push ebx");
			lines.addLines("l.push etp");
			lines.addLines("l.push ebp");
			lines.addLines("l.push esi");
			lines.addLines("l.push edi");
			return lines;
		}
		if("pusha".equals(passedLine.mnemonic)) {
			assert passedLine.operands.length == 0;
			PreparedLines lines = new PreparedLines();
			lines.addLines("mov tp,sp");
			lines.addLines("w.push ax");
			lines.addLines("w.push cx");
			lines.addLines("w.push dx");
			lines.addLines("w.push bx");
			lines.addLines("w.push tp");
			lines.addLines("w.push bp");
			lines.addLines("w.push si");
			lines.addLines("w.push di");
			return lines;
		}
		if("popad".equals(passedLine.mnemonic)) {
			assert passedLine.operands.length == 0;
			PreparedLines lines = new PreparedLines();
			lines.addLines("l.pop edi");
			lines.addLines("l.pop esi");
			lines.addLines("l.pop ebp");
			lines.addLines("l.pop ebx"); // discard esp
			// This second pop into ebx overwrites the stack pointer value just read, leaving ebx
			// with its own saved value.
			lines.addLines("l.pop ebx");
			lines.addLines("l.pop edx");
			lines.addLines("l.pop ecx");
			lines.addLines("l.pop eax");
			return lines;
		}
		if("popa".equals(passedLine.mnemonic)) {
			assert passedLine.operands.length == 0;
			PreparedLines lines = new PreparedLines();
			lines.addLines("w.pop di");
			lines.addLines("w.pop si");
			lines.addLines("w.pop bp");
			lines.addLines("w.pop bx"); // discard sp
			lines.addLines("w.pop bx");
			lines.addLines("w.pop dx");
			lines.addLines("w.pop cx");
			lines.addLines("w.pop ax");
			return lines;
		}
		return null;
	}
}
