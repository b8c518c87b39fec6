/*
 * The size letter picks cx, ecx or rcx as the counter. Each form saves flags and decrements the
 * counter, then jumps to the operand only while the counter is nonzero and, for loope or loopne,
 * only when the incoming zero flag is set or clear; every exit path restores the flags.
 */
package obrilia;

import java.util.List;

//expands loop/loope/loopne into a decrement and conditional jumps
public class LoopRule extends FpuHandlerBase
{
	protected LoopRule()
	{
		super("^[wlq]\\.(loop|loope|loopne)$");
	}

	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		assert 1 == line.operands.length;

		String countReg = "ecx";
		if (line.mnemonic.startsWith("w."))
		{
			countReg = "cx";
		}
		else if (line.mnemonic.startsWith("q."))
		{
			countReg = "rcx";
		}

		if (line.mnemonic.endsWith("loop"))
		{
			return new PreparedLines
			("saveflags",
			 "dec "+countReg,
			 "jz L1",
			 "restoreflags",
			 "jmp "+line.operands[0],
			 "L1: restoreflags"
			);
		}
		else if (line.mnemonic.endsWith("loope"))
		{
			return new PreparedLines
			(
				"saveflags",
				"jnz L2",
				"dec "+countReg,
				"jz L1",
				"restoreflags",
				"jmp "+line.operands[0],
				"L2: ~dec "+countReg,
				"L1: restoreflags"
			);
		}
		else if (line.mnemonic.endsWith("loopne"))
		{
			return new PreparedLines
			(
				"saveflags",
				"jz L2",
				"dec "+countReg,
				"jz L1",
				"restoreflags",
				"jmp "+line.operands[0],
				"L2: ~dec "+countReg,
				"L1: restoreflags"
			);
		}
		else
		{
			throw new RuntimeException("Unknown loop case: "+line);
		}
	}
}
