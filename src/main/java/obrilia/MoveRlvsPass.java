/*
 * In the root's entry block, finds the last "rlvs" line and parses its first operand into a value.
 * Every line before that line is passed to processBlock with the value. The rlvs line is then
 * moved to the front of the block. Nothing happens when no rlvs line is present.
 */
package obrilia;

import java.util.List;

public class MoveRlvsPass extends DecompilerPass
{
    private final AbstractCallEmitter methodInfo;

    public MoveRlvsPass(AbstractCallEmitter methodInfo)
    {
        super("rlvs_moved", "move rlvs", DumpLevel.ASM_BLOCKS);
        this.methodInfo = methodInfo;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        final Block block = (Block)decompiler.getRoot().getEntryBlock();
        int rlvsValue = -1;
        int rlvsIndex = -1;

        final OperandParser parser = methodInfo.getContext();
        final List statements = block.statements;
        // Every statement in the entry block is cast to AsmLine; a later rlvs overrides the value
        // and position of an earlier one.
        for (int k = 0; k < statements.size(); k++)
        {
            AsmLine line = (AsmLine)statements.get(k);
            if ("rlvs".equals(line.mnemonic))
            {
                rlvsValue = (int)parser.parseOperand(line.operands[0], 4).getUnsignedValue();
                rlvsIndex = k;
            }
        }

        // Lines before the last rlvs are processed with its value, then the rlvs line moves to the front
        if (rlvsValue != -1)
        {
            for (int k = 0; k < rlvsIndex; k++)
            {
                AsmLine line = (AsmLine)statements.get(k);
                methodInfo.processBlock(line, rlvsValue);
            }
            // Example: [a, rlvs, b] becomes [rlvs, a, b], and only a was processed with the value.
            statements.add(0, statements.remove(rlvsIndex));
        }
    }
}
