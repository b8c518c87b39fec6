/*
 * Adds register parameters to the function's signature. A register qualifies when the entry block
 * gives it an InitialValue, any block's definitions mention it, and it is not among the known
 * registers; the result is stored in usedSet. Those register names, minus registers already bound
 * to REGISTER parameters of the resolved signature, become new leading parameters regp1, regp2 and
 * so on. The rebuilt type replaces the old one in ProgramData, which is then flushed. Inlinable
 * signatures are left alone.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GuessParametersPass extends DecompilerPass
{
    private static final Log log = Log.get(GuessParametersPass.class);
    private static final boolean debug = true;
    /**
     * Supplies the register context whose toNames and indexOf map registers to names and indices.
     */
    private final AbstractCallEmitter context;
    /**
     * Holds the function types; aliases are resolved and functions replaced through it.
     */
    private final ProgramData transformer;
    /**
     * The signature before this pass; it is resolved through aliases before its parameters are
     * read.
     */
    private final FunctionType initialSignature;

    public GuessParametersPass(AbstractCallEmitter context, ProgramData transformer, FunctionType initialSignature)
    {
        super("guess_parameters", "guess parameters", DumpLevel.STATEMENTS);
        this.context = context;
        this.transformer = transformer;
        this.initialSignature = initialSignature;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        // Find all registers that get an initial value in the entry block.
        Set registers = new HashSet();
        for (Stmt stmt : (List<Stmt>)((BasicBlock2)decompiler.getEntryBlock()).statements)
        {
            if (stmt instanceof AssignStmt)
            {
                final AssignStmt assignStmt = (AssignStmt)stmt;
                if (assignStmt.getSrc() instanceof InitialValue)
                    registers.add(assignStmt.getDest());
            }
        }

        // Keep those registers that occur in the definitions of some block.
        Set needed = new HashSet();
        for (BasicBlock2 block : (List<BasicBlock2>)decompiler.getBlocks())
        {
            // A register counts as needed if it appears among the nodes collected from this
            // block's definitions.
            final Set uses = NodeUtils.collectNodesFromAll((Collection)block.getDefinitions());
            for (Iterator i = registers.iterator(); i.hasNext();)
            {
                Register register = (Register)i.next();
                if (uses.contains(register))
                    needed.add(register);
            }
        }

        // Replaced on every run, so it reflects only the current graph.
        decompiler.usedSet = new HashSet();
        for (Iterator i = needed.iterator(); i.hasNext();)
        {
            final Register register = (Register)i.next();
            if (!decompiler.getKnownRegisters().contains(register))
                decompiler.usedSet.add(register);
        }

        // usedSet is in arbitrary order.
        List names = context.getContext().toNames(decompiler.usedSet);
        // A copy, so removals below leave names intact; remove(Object) drops only the first
        // matching name.
        List remaining = new ArrayList(names);

        FunctionType resolved = transformer.resolveAlias(initialSignature);
        if (!resolved.isInlinable())
        {
            final ParameterList params = resolved.getParameters();
            for (int k = 0; k < params.size(); k++)
            {
                Parameter parameter = params.get(k);
                if (parameter.getLocation().getKind() == LocationKind.REGISTER)
                    remaining.remove(parameter.getLocation().getRegisterName());
            }
            if (log.isDebugEnabled())
            {
            }

            if (!remaining.isEmpty())
            {
                if (log.isDebugEnabled())
                {
                }

                final ParameterList oldParams = resolved.getParameters();
                final ParameterList newParams = new ParameterList();
                for (int i = 0; i < remaining.size(); i++)
                {
                    String regName = (String)remaining.get(i);
                    // Numbering restarts at 1 on each rebuild; for example, remaining registers r5
                    // and r2 become regp1 and regp2, in the order toNames returned them.
                    String paramName = "regp" + (i + 1);
                    int regIndex = context.getContext().indexOf(regName);

                    // The type has undefined signedness, and the parameter is bound to its
                    // register by name.
                    Parameter param = new Parameter(new IntType(Signedness.UNDEF, regIndex), new Location(regName));
                    param.setName(paramName);
                    newParams.add(param);
                }
                // New register parameters come first, and the existing ones follow in their old
                // order.
                newParams.addAll(oldParams);

                FunctionType rebuilt = new FunctionBuilder(resolved)
                    .setParameters(newParams)
                    .build();
                transformer.replaceFunction(resolved, rebuilt);

                // A flush happens only when the signature was rebuilt.
                transformer.flushIfDirty();
            }
        }
    }
}
