package obrilia;

import java.util.HashSet;
import java.util.Set;

/** Pass that recognizes parameters passed in registers. */
public class RegParamRecognizer extends DecompilerPass
{
	private final AbstractCallEmitter methodInfo;
	private final FunctionType typeInfo;
	private final ProgramData regSet;
	private final CodeAddress regTable;


	public RegParamRecognizer(AbstractCallEmitter methodInfo, FunctionType typeInfo, ProgramData regSet,
			CodeAddress regTable)
	{
		super("recognize_reg_paras", "recognize register parameters", DumpLevel.STATEMENTS);

		this.methodInfo = methodInfo;
		this.typeInfo = typeInfo;
		this.regSet = regSet;
		this.regTable = regTable;
	}


	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		Set<InitialValue> registers = new HashSet<>();
		ElementVisitor collector = new RegParamCollector(this, true, registers);
		// The set is filled as a side effect of visitPage and is read only after that call
		// returns.
		collector.visitPage(decompiler);
		if (!registers.isEmpty()) {
			methodInfo.emitNoArgCall(typeInfo, regSet, registers, regTable);
		}
	}
}
