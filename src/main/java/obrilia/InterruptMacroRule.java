package obrilia;

import java.util.Comparator;
import java.util.List;

public class InterruptMacroRule extends FpuHandlerBase
{
	final IntelMacroTable context;
	
	protected InterruptMacroRule(IntelMacroTable context)
	{
		super("^int$");
		this.context = context;
	}
	
	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		assert line.operands.length == 1;
		assert line.operands[0].startsWith("0x") : line;
		int interruptNo = Integer.parseInt(line.operands[0].substring(2), 16);
		
		//Linux "int 0x80" system call
		if (context.scratch == Platform.LINUX_32 && interruptNo == 128)
		{
			return new PreparedLines
				("macro returns=etp,_ia32_linux_32_interrupt_returns,syscallNo=eax",
				"macro result=eax,_ia32_linux_32_interrupt,syscallNo=eax,param1=ebx,param2=ecx,param3=edx,param4=esi,param5=edi,param6=ebp",
				
				//if/goto return
				"saveflags",
				"l.test etp,etp",
				"jnz L1",
				"L2: postNoReturnCallMarker",
				"jmp L2",
				"L1: restoreflags"
				);
		}
		
		if (context.scratch == Platform.MSDOS)
		{
			final List<InterruptSignature> signatures = InterruptSignatures.getSignaturesForInterrupt(interruptNo);
			//sort by (mode, function)
			signatures.sort(Comparator
				.comparing((InterruptSignature sig) -> sig.mode)
				.thenComparing(sig -> sig.function)
				);
			
			PreparedLines prepared = new PreparedLines();
			
			String L0316_END = "L0";//exit point of the following code
			assert signatures.size() < 90;//keeps the L1xx and L2xx labels below apart
			for (int i = 0; i < signatures.size(); i++)
			{
				InterruptSignature sig = signatures.get(i);
				// Labels are numbered per signature so each check block has its own skip target.
				String L0201_END = "L"+(100+i);//if the AH/AX check failed, exit this block of instructions to the next
				String L0202 = "L"+(200+i);//this is the end point of the AH/AX check and call
				String reg = (sig.mode == RegisterMode.M_AH ? "ah" : "ax");

				// Flags are saved before the compare and restored on both outcomes, so the check
				// leaves no flag changes.
				prepared.addLines("saveflags");
				prepared.addLines("cmp "+reg+",0x"+Integer.toHexString(sig.function));
				prepared.addLines("jnz "+L0201_END);
				prepared.addLines("restoreflags");
				prepared.addLines("msdoslibcall "+sig.name);
				
				// A terminating service ends in a marked self-loop and never reaches the shared
				// exit.
				if (sig.terminating)
				{
					prepared.addLines
					(
						L0202+": postNoReturnCallMarker",
						"jmp "+L0202
					);
				}
				else
				{
					prepared.addLines("jmp "+L0316_END);
				}
				prepared.addLines(L0201_END+": restoreflags");
			}
			
			//no known service matched
			prepared.addLines
			(
				"macro _ia32_unknown_msdos_interrupt,addr=0x"+line.getAddress().addressHex()+",interrupt="+line.operands[0]+",al=al,ah=ah,ax=ax",
				L0316_END+": synnop"
			);
			return prepared;
		}
		
		return null;
	}
}
