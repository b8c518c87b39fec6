/*
 * On 64-bit Linux, replaces syscall with two macro calls. One sets etp, and the other performs the
 * call with the number in rax and arguments in rdi, rsi, rdx, r10, r8 and r9. The test on etp then
 * picks between a self-loop after the no-return marker and restoring the flags saved before the
 * test. On other platforms the method returns null.
 */
package obrilia;

import java.util.List;

public class SyscallRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected SyscallRewriter(IntelMacroTable owner) {
		super("^l\\.syscall$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		if (owner.scratch == Platform.LINUX_64) {

			// a zero etp means the syscall does not return
			return new PreparedLines(
					"macro returns=etp,_ia32_linux_64_interrupt_returns,syscallNo=rax",
					"macro result=rax,_ia32_linux_64_interrupt,syscallNo=rax,param1=rdi,param2=rsi,param3=rdx,param4=r10,param5=r8,param6=r9",
					"saveflags",
					"l.test etp,etp",
					"jnz L1",
					"L2: postNoReturnCallMarker",
					"jmp L2",
					"L1: restoreflags");
		}

		return null;
	}

}
