/*
 * Base class that turns parsed assembly lines into intermediate statements. It lowers an
 * instruction image by running a subclass-built extractor and then a preprocess pipeline or a
 * LineBuffer. It writes condition results into registers named with the cmp_ prefix, and builds
 * call statements from a function's signature, either from macro argument strings or from register
 * and stack locations. Subclasses supply the hooks that the shared helpers call: createState,
 * emitAssign, emitFlagAssign, allocateArg, newTemp and initialize. All helpers share the
 * OperandParser ctx, the program data in graph, the resolver and the blockNumMode switch.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public abstract class AbstractCallEmitter
{
    /**
     * Prefix of every register that holds a condition result. For example, the condition "z" is
     * read from and written to the register cmp_z, and its saved copy is cmp_z_shadow.
     */
    protected static final String CMP_PREFIX = "cmp_";
    protected final OperandParser ctx;
    protected final BuiltinRegistry types;
    protected final SectionTable layout;
    protected final ProgramData graph;
    protected final OperandSize intRegs;
    protected final OperandSize floatRegs;
    /**
     * Depth limit that emitCallBody passes to resolver.transform when it resolves the callee's
     * signature.
     */
    private static final int MAX_DEPTH = 20;
    protected final Transform resolver;
    /**
     * When true, blockNumber reads targets from "blockNum<n>" operand text instead of asking the
     * line for its target block; setUseBlockNumbers sets it.
     */
    protected boolean blockNumMode;

    /**
     * Every field is assigned before initialize() runs, so a subclass's initialize can use ctx,
     * the register sizes and the resolver. By the Java rules, though, the subclass's own field
     * initializers have not run yet at that point.
     */
    protected AbstractCallEmitter(OperandParser ctx, ProgramData prog, SectionTable sections, BuiltinRegistry registry, Transform resolver)
    {
        this.graph = prog;
        this.layout = sections;
        this.ctx = ctx;
        this.types = registry;
        this.intRegs = ctx.getIntRegSize();
        this.floatRegs = ctx.getFloatRegSize();
        this.resolver = resolver;
        this.initialize();
    }

    /**
     * Maps an operand width in bytes to its size letter: 1 gives "B", 2 gives "W", 4 gives "L" and
     * 8 gives "Q". Any other width, such as 3 or 0, falls through the switch and throws a
     * RuntimeException.
     */
    public static String suffixOf(int bytes)
    {
        switch(bytes)
        {
            case 1:
                return "B";
            case 2:
                return "W";
            case 4:
                return "L";
            case 8:
                return "Q";
        }
        throw new RuntimeException();
    }

    public abstract void emitCall(MethodContext cfg, List localComment, List commitComment, List stmt, @Nullable FunctionType func, ProgramData prog);

    /**
     * Extracts statements of the requested kind from the image and feeds them to a new
     * PreprocessPipeline that appends to outStatements. The pipeline's boolean is true only when
     * the kind is SYNTAX_SUGAR.
     */
    public final void lowerInstructions(List outStatements, Image buffer, TransformKind glassThinking)
    {
        TransformationExtractor si = this.createState(buffer);
        List statements = si.extract(glassThinking);
        boolean glassThinking2 = glassThinking == TransformKind.SYNTAX_SUGAR;
        PreprocessPipeline insp = new PreprocessPipeline(graph, this, this.layout, glassThinking2);
        insp.run(outStatements, statements);
    }

    /**
     * Unlike lowerInstructions, this always extracts with MAY_CHANGE_CONTROL_FLOW, whatever the
     * caller needs. The LineBuffer receives assignFunc to use on the lines.
     */
    public LineBuffer buildFlowGraph(Image buffer, Consumer<AsmLine> assignFunc)
    {
        TransformationExtractor si = this.createState(buffer);
        List statements = si.extract(TransformKind.MAY_CHANGE_CONTROL_FLOW);
        return new LineBuffer(graph, this, statements, assignFunc);
    }

    public abstract TransformationExtractor createState(Image buffer);

    public abstract ContextReplacer createOperand(FunctionContext obj);

    /**
     * Runs processTask on each line that has no info yet, so lines that already carry info are
     * left alone.
     */
    public void processTasks(List stmt)
    {
        for (AsmLine node : (List<AsmLine>)stmt)
        {
            if (node.hasInfo()) continue;
            // Only Exception is caught: the line is marked undetermined and the loop moves on to
            // the next line, so one failing line does not stop the rest. An AssertionError or
            // other Error still propagates.
            try
            {
                this.processTask(node);
            }
            catch (Exception exp)
            {
                node.markAsUndetermined();
            }
        }
    }

    public abstract void processTask(AsmLine node);

    /**
     * Builds the expression that reads a named condition.
     */
    protected Expression2 resolveFlagRead(String name)
    {
        OpDescriptor condCode = ctx.getConditionCode(name);
        boolean isInversed = false;
        // A descriptor with a tag stands for the negation of the tagged condition. The name is
        // switched to the tag, the tag's descriptor is looked up, and the result is wrapped in
        // LogicalNot at the end. For example, a name whose tag is "z" reads cmp_z and negates it.
        // Only one level of tag is followed: the second descriptor's tag is not checked.
        if (condCode.tag != null)
        {
            name = condCode.tag;
            condCode = ctx.getConditionCode(name);
            isInversed = true;
        }
        Expression2 result;
        // Unless flagTwo is set, the result is a MuxExpr over a KnownValueCheck on cmp_<name>, a
        // fresh cmp_<name> register and the descriptor's operandType. With flagTwo, the
        // descriptor's own operandType object is returned as it is.
        if (!condCode.flagTwo)
        {
            String flagName = CMP_PREFIX + name;
            Register test = new Register(flagName);
            test.setBitSize();
            KnownValueCheck known = new KnownValueCheck(test);
            known.setBitSize();
            Expression2 local = new Register(CMP_PREFIX + name);
            local.setBitSize();
            condCode.operandType.setBitSize();
            result = new MuxExpr(known, local, condCode.operandType);
            result.setBitSize();
        }
        else
        {
            condCode.operandType.setBitSize();
            result = condCode.operandType;
            result.setBitSize();
        }
        if (isInversed)
        {
            result = new LogicalNot(result);
            result.setBitSize();
        }
        return result;
    }

    /**
     * The same expression instance is passed to emitFlagWrite for every listed flag, so all the
     * assignments share one expression object.
     */
    protected void emitFlagsFrom(StmtBlock stmt, Expression2 expr, String... flagNames)
    {
        for (String flagName : flagNames)
        {
            this.emitFlagWrite(stmt, flagName, expr);
        }
    }

    /**
     * Appends one FLAG-typed assignment of expr to the named flag register; both sides are forced
     * to bit size first.
     */
    protected void emitFlagWrite(StmtBlock stmt, String flagName, Expression2 expr)
    {
        Register dst;
        // Names that ctx reports as known get a register from createFlag. Any other name goes
        // through getFlagRegister, which must already be bit-sized; that check is only an assert,
        // so it runs only with -ea.
        if (ctx.isKnownFlag(flagName))
        {
            dst = ctx.createFlag(flagName);
        }
        else
        {
            dst = ctx.getFlagRegister(flagName);
            assert dst.size == ValueType.Bit;
        }
        expr.setBitSize();
        dst.setBitSize();
        stmt.add(new AssignStmt(StmtType.FLAG, expr, dst));
    }

    /**
     * Assigns a single UndefValue to every listed flag.
     */
    protected void emitFlagsZero(StmtBlock stmt, String... flagNames)
    {
        Expression2 expr = new UndefValue();
        this.emitFlagsFrom(stmt, expr, flagNames);
    }

    /**
     * Assigns a single TrashedValue to every listed flag.
     */
    protected void emitFlagsOne(StmtBlock stmt, String... flagNames)
    {
        Expression2 expr = new TrashedValue();
        this.emitFlagsFrom(stmt, expr, flagNames);
    }

    /**
     * Assigns the boolean constant false from OperandParser.boolConstant to every listed flag.
     */
    protected void emitFlagsCleared(StmtBlock stmt, String... flagNames)
    {
        Expression2 expr = OperandParser.boolConstant(false);
        this.emitFlagsFrom(stmt, expr, flagNames);
    }

    /**
     * Assigns the boolean constant true to every listed flag.
     */
    protected void emitFlagsSet(StmtBlock stmt, String... flagNames)
    {
        Expression2 expr = OperandParser.boolConstant(true);
        this.emitFlagsFrom(stmt, expr, flagNames);
    }

    /**
     * Assigns a single Unmodeled expression to every listed flag; unlike the other helpers, it
     * does not set a bit size on it here.
     */
    protected void emitFlagsUnknown(StmtBlock stmt, String... flagNames)
    {
        Unmodeled expr = new Unmodeled();
        this.emitFlagsFrom(stmt, expr, flagNames);
    }

    /**
     * Only flags whose isCleared is set receive the TrashedValue from emitFlagsOne; the others get
     * no statement.
     */
    protected void emitConstantFlags(StmtBlock stmt)
    {
        for (FlagEntry flag : (Collection<FlagEntry>) ctx.getFlagNames())
        {
            if (!flag.isCleared) continue;
            this.emitFlagsOne(stmt, flag.flagName);
        }
    }

    protected void emitFlagsExcept(StmtBlock stmt, String flagsToIgnore)
    {
        for (FlagEntry flag : (Collection<FlagEntry>) ctx.getFlagNames())
        {
            // This is a substring test on one string, not a list lookup. With flagsToIgnore "cz",
            // the flags named "c" and "z" are skipped, and so is any flag whose name appears
            // anywhere in the string.
            if (flagsToIgnore.contains(flag.flagName)) continue;
            this.emitFlagsUnknown(stmt, flag.flagName);
        }
    }

    /**
     * Writes a value for each condition name in ctx.getFlagSet into its cmp_ register, computed
     * from a pair of equal-sized operands. Neither operand may be a LoadNode, and the operand
     * sizes must match; these rules are checked only by asserts.
     */
    protected void emitFlagsFrom(StmtBlock stmt, Expression2 left, Expression2 right, String ignoredFlags, String... falseFlags)
    {
        assert !(left instanceof LoadNode);
        assert !(right instanceof LoadNode);
        assert left.size == right.size;
        for (String flagName : (Set<String>) ctx.getFlagSet())
        {
            OpDescriptor op = ctx.getConditionCode(flagName);
            Expression2 expr;
            // A condition is set to UndefValue when its descriptor matches a character of
            // ignoredFlags, or when its name is listed exactly in falseFlags. Every other
            // condition gets op.apply(left, right).
            if (op.containsSymbolChar(ignoredFlags) || Arrays.asList(falseFlags).contains(flagName))
            {
                expr = new UndefValue();
                expr.setBitSize();
            }
            else
            {
                expr = op.apply(left, right);
            }
            // When apply returns null, no statement is emitted, so that cmp_ register keeps
            // whatever value it had before.
            if (expr != null)
            {
                Register register = new Register(CMP_PREFIX + flagName);
                register.setBitSize();
                stmt.add(new AssignStmt(StmtType.FLAG, expr, register));
            }
        }
    }

    /**
     * Like emitFlagsFrom with two operands, but signed and unsigned conditions are skipped with no write at all,
     * so their previous cmp_ values survive; the "p" flag must be among the unaffected ones.
     */
    protected void emitCompareFlagsExcept(StmtBlock stmt, Expression2 left, Expression2 right, String unaffectedFlags)
    {
        assert !(left instanceof LoadNode);
        assert !(right instanceof LoadNode);
        // These preconditions are asserts, so they are enforced only with -ea.
        assert unaffectedFlags.contains("p");
        assert left.size == right.size;
        for (String flagName : (Set<String>) ctx.getFlagSet())
        {
            OpDescriptor op = ctx.getConditionCode(flagName);
            Expression2 expr;
            if (op.containsSymbolChar(unaffectedFlags))
            {
                expr = new UndefValue();
                expr.setBitSize();
            }
            else
            {
                if (op.signMode == SignMode.signed || op.signMode == SignMode.unsigned) continue;
                expr = op.apply(left, right);
            }
            if (expr != null)
            {
                Register register = new Register(CMP_PREFIX + flagName);
                register.setBitSize();
                stmt.add(new AssignStmt(StmtType.FLAG, expr, register));
            }
        }
    }

    /**
     * Wraps expr in a NegationWrapper with the same primitive width as expr, for example 4 bytes
     * in and 4 bytes out.
     */
    public static Expression2 asSigned(Expression2 expr)
    {
        Expression2 result = new NegationWrapper(expr);
        result.setPrimitiveSize(expr.size.getSize());
        return result;
    }

    /**
     * Wraps expr in an IdentityWrapper with the same primitive width as expr.
     */
    public static Expression2 asUnsigned(Expression2 expr)
    {
        Expression2 result = new IdentityWrapper(expr);
        result.setPrimitiveSize(expr.size.getSize());
        return result;
    }

    /**
     * Sets every cmp_ register to a fresh, bit-sized Unmodeled value, except for the names given.
     */
    protected void emitFlagsFalseExcept(StmtBlock stmt, String... exceptFlags)
    {
        List exFlags = Arrays.asList(exceptFlags);
        for (String flag : (Set<String>) ctx.getFlagSet())
        {
            // This is an exact name match against the varargs list, unlike the substring test in
            // emitFlagsExcept.
            if (exFlags.contains(flag)) continue;
            Unmodeled expr = new Unmodeled();
            expr.setBitSize();
            Register register = new Register(CMP_PREFIX + flag);
            register.setBitSize();
            stmt.add(new AssignStmt(StmtType.FLAG, expr, register));
        }
    }

    /**
     * Sets every cmp_ register in ctx.getFlagSet to its own new, bit-sized TrashedValue.
     */
    protected void emitFlagsTrueAll(StmtBlock stmt)
    {
        for (String flag : (Set<String>) ctx.getFlagSet())
        {
            Expression2 expr = new TrashedValue();
            expr.setBitSize();
            Register register = new Register(CMP_PREFIX + flag);
            register.setBitSize();
            stmt.add(new AssignStmt(StmtType.FLAG, expr, register));
        }
    }

    /**
     * Single-flag form of emitFlagsTrueAll; the name must belong to ctx.getFlagSet, which is
     * checked only with -ea.
     */
    protected void emitFlagTrueFor(StmtBlock stmt, String flag)
    {
        assert ctx.getFlagSet().contains(flag);
        Expression2 expr = new TrashedValue();
        expr.setBitSize();
        Register register = new Register(CMP_PREFIX + flag);
        register.setBitSize();
        stmt.add(new AssignStmt(StmtType.FLAG, expr, register));
    }

    /**
     * The program data that the emitted code looks its functions up in.
     */
    public ProgramData getFunctionTable()
    {
        return graph;
    }

    public OperandParser getContext()
    {
        return ctx;
    }

    /**
     * Builds the statements that run at function entry. First, every cmp_ register is set to
     * Unmodeled. Then each flag is set by its state: Undefined gives UndefValue, Set gives true
     * and Cleared gives false.
     */
    public Collection buildEntryCode()
    {
        StmtBlock stmt = new StmtBlock(null);
        this.emitFlagsFalseExcept(stmt, new String[0]);
        for (FlagEntry entry : (Collection<FlagEntry>) ctx.getFlagNames())
        {
            if (entry.state == FlagState.Undefined)
            {
                this.emitFlagsZero(stmt, entry.flagName);
                continue;
            }
            if (entry.state == FlagState.Set)
            {
                this.emitFlagsSet(stmt, entry.flagName);
                continue;
            }
            if (entry.state == FlagState.Cleared)
            {
                this.emitFlagsCleared(stmt, entry.flagName);
                continue;
            }
            // A flag entry with any other state stops the build with a RuntimeException.
            throw new RuntimeException();
        }
        return stmt.getStatements();
    }

    public abstract void emitFlagAssign(StmtBlock stmt, Expression2 value, Register destination);

    public abstract Collection collectOutput();

    /**
     * Generate code for a function call from a macro
     * we don't generate calling convention code,
     * rather we assume that function arguments are already passed correctly
     */
    protected void emitCallWithArgs(StmtBlock out, FunctionType func, List argumentList, List result)
    {
        // Each string in argumentList and result has the form "name=value". Parameters and results
        // are removed from these maps as they are matched, so that leftovers can be detected by
        // the asserts at the end.
        Map paramMap = this.parseParamMap(argumentList);
        Map resultMap = this.parseParamMap(result);
        ParameterList expected = func.getParameters();
        List parameters = new ArrayList();
        parameters.add(new NamedSymbol(func.getName(), null));
        // When a non-void function has more than one result entry, every argument is first copied
        // into a temporary register.
        boolean autoTmp = !func.returnsVoid() && result.size() > 1;
        for (int i = 0; i < expected.size(); ++i)
        {
            Expression2 value;
            Parameter parameter = expected.get(i);
            Location loc = parameter.getLocation();
            assert loc.getKind() == LocationKind.UNKNOW;
            // Every declared parameter must have an entry. For example, the parameter "a" needs an
            // entry such as "a=<operand>", or a RuntimeException lists the names that are still
            // known.
            String src = (String)paramMap.remove(parameter.getName());
            if (src == null)
            {
                throw new RuntimeException("Don't know '" + parameter.getName() + "' for " + func + " knownParameters are " + paramMap.keySet());
            }
            // A type size of zero or below cannot be read as an operand, so it is rejected with
            // the function and the parameter in the message.
            int bytes = parameter.getType().sizeOf(null);
            if (bytes <= 0)
            {
                throw new RuntimeException("size is " + bytes + " which is below zero. signature is " + func + " pair is " + parameter);
            }
            boolean needTmp = autoTmp;
            // Register names and integer literals are accessed in LEA mode. Any other operand is
            // read in READ mode and always goes through a temporary, named "macro_para_" +
            // VariableNames.name(i) + "_" + bytes.
            if (ctx.isRegister(src) || ctx.isNumberInt(src))
            {
                value = ctx.accessOperand(src, AccessMode.LEA, bytes);
            }
            else
            {
                value = ctx.accessOperand(src, AccessMode.READ, bytes);
                needTmp = true;
            }
            if (needTmp)
            {
                Register tmp = new Register("macro_para_" + VariableNames.name(i) + "_" + bytes);
                out.add(new AssignStmt(StmtType.NORMAL, value, tmp));
                parameters.add(tmp);
                continue;
            }
            parameters.add(value);
        }
        // Any argument strings left over here named no declared parameter; this is checked only
        // with -ea.
        assert paramMap.isEmpty() : "There are excessive parameter values: " + paramMap + " for " + func;
        ObriLiaCall cmd = new ObriLiaCall(parameters);
        ParameterList actual = func.getReturns();
        int hiddenReturn = func.getStackSize();
        // Callees of this path must have a stack size of zero, and each register they mark
        // DESTROYED must be one of their return locations.
        assert hiddenReturn == 0;
        for (Map.Entry entry : (Set<Map.Entry>) func.getRegisterMap().entrySet())
        {
            assert actual.containsLocation((Location)entry.getKey()) || entry.getValue() != PreservationKind.DESTROYED;
        }
        // For a void callee, the call is emitted with a null target. Any result strings given to
        // it stay in resultMap and trip the final assert.
        if (func.returnsVoid())
        {
            cmd.setVoidSize();
            this.emitAssign(out, cmd, null);
        }
        else if (result.size() == 1)
        {
            // With exactly one result, the call expression itself is stored, sized by the return
            // type, into the destination named for the first return.
            Parameter parameter = actual.get(0);
            Location loc = parameter.getLocation();
            assert loc.getKind() == LocationKind.UNKNOW;
            assert !(parameter.getType() instanceof VoidType);
            String dst = (String)resultMap.remove(parameter.getName());
            assert dst != null : "The parameter '" + parameter.getName() + "'  is not given in " + func;
            this.emitResultStore(cmd, dst, parameter.getType(), out, 0);
        }
        else
        {
            // With several results, the call is assigned to the 4-byte CALL_RESULT operand. Each
            // non-void return is then read back from it through a LookupNode keyed by the return's
            // name.
            this.emitAssign(out, cmd, this.ctx.resultOperand(ReturnRegister.CALL_RESULT, 4));
            for (int i = 0; i < actual.size(); ++i)
            {
                Parameter parameter = actual.get(i);
                Location loc = parameter.getLocation();
                assert loc.getKind() == LocationKind.UNKNOW;
                if (parameter.getType() instanceof VoidType) continue;
                NameExp shift = NameExp.of(parameter.getName());
                LookupNode resultParameter = new LookupNode(this.ctx.resultOperand(ReturnRegister.CALL_RESULT, 4), shift);
                String dst = (String)resultMap.remove(parameter.getName());
                assert dst != null : "The parameter '" + parameter.getName() + "'  is not given in " + func;
                this.emitResultStore(resultParameter, dst, parameter.getType(), out, i);
            }
        }
        // After the call, every cmp_ register is set to Unmodeled.
        this.emitFlagsFalseExcept(out, new String[0]);
        assert resultMap.isEmpty() : "There are excessive return values: " + resultMap + " for " + func;
    }

    /**
     * Sizes srcValue by dstType, then stores it in dst. A register destination is assigned
     * directly, at the type's byte width.
     */
    private void emitResultStore(Expression2 srcValue, String dst, OriginType dstType, StmtBlock out, int i)
    {
        this.setOperandWidth(srcValue, dstType);
        int bytes = dstType.sizeOf(null);
        if (this.ctx.isRegister(dst))
        {
            Register dstParameter = this.ctx.registerOperand(dst, bytes);
            dstParameter.setParent(srcValue);
            this.emitAssign(out, srcValue, dstParameter);
        }
        else
        {
            // For any other destination, the value is first assigned to the temporary
            // "macro_result_" + VariableNames.name(i) + "_" + bytes. The destination is then
            // parsed for writing as FLOAT or INT, depending on the type, and the temporary is
            // assigned to it.
            NumberType asFloat = dstType instanceof FloatType ? NumberType.FLOAT : NumberType.INT;
            Register tmp = new Register("macro_result_" + VariableNames.name(i) + "_" + bytes);
            tmp.setParent(srcValue);
            out.add(new AssignStmt(StmtType.NORMAL, srcValue, tmp));
            Expression2 destination = this.ctx.parseSized(dst, AccessMode.WRITE, bytes, asFloat);
            this.emitAssign(out, tmp, destination);
        }
    }

    /**
     * Turns strings of the form "key=value" into a map, so "a=b" gives key "a" with value "b".
     */
    private Map parseParamMap(List key)
    {
        Map result = new HashMap();
        for (String entry : (List<String>)key)
        {
            String[] kv = StringUtil2.split(entry, '=');
            // Each entry must split into exactly two parts; this is checked only with -ea. If a
            // key appears twice, the later value replaces the earlier one.
            assert kv.length == 2;
            result.put(kv[0], kv[1]);
        }
        return result;
    }

    protected void emitFunctionCall(StmtBlock stmt, FunctionType targetF, @Nullable CodeAddress trigger)
    {
        try
        {
            // Both an Exception and an AssertionError from building the call are rethrown as a
            // RuntimeException that names the target function. Other Errors pass through
            // unchanged.
            this.emitCallBody(stmt, targetF, trigger);
        }
        catch (Exception | AssertionError e)
        {
            throw new RuntimeException("Failed to create call for " + targetF, e);
        }
    }

    /**
     * Builds a call from the callee's resolved register and stack locations. The call's operands
     * are the callee's name symbol (with its address), then each register parameter read from its
     * register, in declaration order, then each stack parameter from allocateArg.
     */
    private void emitCallBody(StmtBlock block, FunctionType rawfunc, @Nullable CodeAddress addr)
    {
        FunctionType func = this.resolver.transform(rawfunc, MAX_DEPTH);
        List parameters = new ArrayList();
        parameters.add(new NamedSymbol(func.getName(), addr));
        ParameterList list = func.getParameters();
        for (int i = 0; i < list.size(); ++i)
        {
            Parameter parameter = list.get(i);
            if (parameter.getLocation().getKind() != LocationKind.REGISTER)
                continue;
            Expression2 registerValue = ctx.accessOperand(parameter.getLocation().getRegisterName(), AccessMode.READ, parameter
                    .getType().sizeOf(null));
            parameters.add(registerValue);
        }
        // stackOffset counts slots, not bytes. Each non-hidden stack parameter advances it by the
        // size of the slot it was given.
        int stackOffset = 0;
        for (int i = 0; i < list.size(); ++i)
        {
            Parameter parameter = list.get(i);
            if (parameter.getLocation().getKind() == LocationKind.REGISTER)
                continue;
            // A hidden parameter gets three views at the same offset: its own type, Float8 and
            // Float10, named "common", "asDouble" and "asLongDouble". These views are asserted to
            // take 2 and 3 slots, but the offset advances by only 1. For example, a hidden
            // parameter at 0 followed by a 2-slot parameter places that parameter at 1, and the
            // next one at 3.
            if (parameter.isHidden())
            {
                ArgSlot slot = this.allocateArg(stackOffset, ValueType.ofType(parameter.getType()));
                ArgSlot doubleSlot = this.allocateArg(stackOffset, ValueType.Float8);
                ArgSlot float12Slot = this.allocateArg(stackOffset, ValueType.Float10);
                assert doubleSlot.size == 2;
                assert float12Slot.size == 3;
                ++stackOffset;
                KeyValueExpr intParameter = new KeyValueExpr(NameExp.of("common"), slot.value);
                KeyValueExpr doubleParameter = new KeyValueExpr(NameExp.of("asDouble"), doubleSlot.value);
                KeyValueExpr float12Parameter = new KeyValueExpr(NameExp.of("asLongDouble"), float12Slot.value);
                intParameter.setParent(slot.value);
                doubleParameter.setParent(doubleSlot.value);
                float12Parameter.setParent(float12Slot.value);
                NamedExprList parList = new NamedExprList(intParameter, doubleParameter, float12Parameter);
                parList.setSizeOf(ValueType.ofType(parameter.getType()));
                parameters.add(parList);
                continue;
            }
            ArgSlot slot = this.allocateArg(stackOffset, ValueType.ofType(parameter.getType()));
            Expression2 stackParameter = slot.value;
            stackOffset += slot.size;
            parameters.add(stackParameter);
        }
        ObriLiaCall cmd = new ObriLiaCall(parameters);
        ParameterList returns = func.getReturns();
        Register returnTarget = null;
        // The target of the call's result depends on how many returns the callee has: none, one or
        // several.
        if (func.returnsVoid())
        {
            returnTarget = null;
            cmd.setVoidSize();
        }
        else if (returns.size() == 1)
        {
            Parameter retValue = returns.get(0);
            Location returnLoc = retValue.getLocation();
            // A single return with an UNKNOW location is placed in the register that
            // ctx.registerNameOfSize chooses for its byte width.
            if (returnLoc.getKind() == LocationKind.UNKNOW)
            {
                String returnRegister = ctx.registerNameOfSize(retValue.getType().sizeOf(null));
                returnLoc = new Location(returnRegister);
            }
            assert returnLoc.getKind() == LocationKind.REGISTER : "Result of " + func.getName() + " not in a register";
            returnTarget = ctx.registerOperand(returnLoc.getRegisterName(), retValue.getType().sizeOf(null));
            cmd.setParent(returnTarget);
        }
        else if (returns.size() > 1)
        {
            // Several returns are gathered in the 4-byte CALL_RESULT operand and unpacked into
            // their registers after the clobber steps below.
            returnTarget = ctx.resultOperand(ReturnRegister.CALL_RESULT, 4);
            cmd.setParent(returnTarget);
        }
        // The statements after the call come in a fixed order: the call assignment, TrashedValue
        // for flags that have isCleared set, TrashedValue for every cmp_ register, the stack
        // adjustment, the clobbered registers, and then the unpacked results.
        this.emitAssign(block, cmd, returnTarget);
        this.emitConstantFlags(block);
        this.emitFlagsTrueAll(block);
        // A non-zero callee stack size becomes a stack adjustment of that amount through
        // emitStackAdjust.
        int revert = func.getStackSize();
        if (revert != 0)
        {
            this.emitStackAdjust(block, revert);
        }
        // Each register that the callee marks DESTROYED and that is not a return location gets an
        // UndefValue, sized at the floatRegs byte width.
        for (Map.Entry entry : (Set<Map.Entry>) func.getRegisterMap().entrySet())
        {
            if (returns.containsLocation((Location)entry.getKey()) || entry.getValue() != PreservationKind.DESTROYED)
                continue;
            Expression2 undef = new UndefValue();
            Register register = ctx.registerOperand(((Location)entry.getKey()).getRegisterName(), this.floatRegs.getBytes());
            undef.setParent(register);
            block.add(new AssignStmt(StmtType.NORMAL, undef, register));
        }
        if (returns.size() > 1)
        {
            for (int i = 0; i < returns.size(); ++i)
            {
                Parameter retValue = returns.get(i);
                Location returnLoc = retValue.getLocation();
                assert returnLoc.getKind() == LocationKind.REGISTER;
                NameExp fromIndex = NameExp.of(retValue.getName());
                Expression2 returnTmp = new LookupNode(this.ctx.resultOperand(ReturnRegister.CALL_RESULT, 4), fromIndex);
                // A pair location "A:B" must name two 2-byte registers, and the 4-byte result is
                // split between them. B receives the value converted to 2 bytes. A receives the
                // value rotated by 16 and then converted to 2 bytes. Both registers are fetched
                // with getFlagRegister.
                if (this.ctx.isRegisterPair(returnLoc.getRegisterName()))
                {
                    String[] pair = returnLoc.getRegisterName().split(":");
                    assert pair.length == 2;
                    assert this.ctx.sizeOfRegister(pair[0]) == 2;
                    assert this.ctx.sizeOfRegister(pair[1]) == 2;
                    Register low = this.ctx.getFlagRegister(pair[0]);
                    Register high = this.ctx.getFlagRegister(pair[1]);
                    returnTmp.setPrimitiveSize(4);
                    TypeConversionExpr lowResult = new TypeConversionExpr(returnTmp);
                    lowResult.setPrimitiveSize(2);
                    RotateExpr shift2 = new RotateExpr(returnTmp, OperandParser.longConstant(16L, 4));
                    shift2.setPrimitiveSize(4);
                    Expression2 highResult = new TypeConversionExpr(shift2);
                    highResult.setPrimitiveSize(2);
                    this.emitAssign(block, lowResult, high);
                    this.emitAssign(block, highResult, low);
                    continue;
                }
                // Other returns are sized by their type and must match the target register's
                // width; a mismatch between int and float is bridged below.
                Register targetRegister = this.ctx.parameterOperand(retValue, null);
                this.setOperandWidth(returnTmp, retValue.getType());
                assert targetRegister.size.getSize() == returnTmp.size.getSize();
                // An int register that receives a float value gets a CastNode. A float register
                // that receives an int value gets a TypeConversionSameSize.
                if (targetRegister.size.isInt() && returnTmp.size.isFloat())
                {
                    returnTmp = new CastNode(returnTmp);
                }
                else if (targetRegister.size.isFloat() && returnTmp.size.isInt())
                {
                    returnTmp = new TypeConversionSameSize(returnTmp);
                }
                returnTmp.setParent(targetRegister);
                this.emitAssign(block, returnTmp, targetRegister);
            }
        }
    }

    /**
     * Applies a type's width to an expression: IntType sets a primitive size, FloatType sets a
     * float size and BitType sets bit size. Any other type, including void, throws.
     */
    private void setOperandWidth(Expression2 expr, OriginType type)
    {
        if (type instanceof IntType)
        {
            expr.setPrimitiveSize(type.sizeOf(null));
        }
        else if (type instanceof FloatType)
        {
            expr.setFloatSize(type.sizeOf(null));
        }
        else if (type instanceof BitType)
        {
            expr.setBitSize();
        }
        else
        {
            throw new RuntimeException();
        }
    }

    protected abstract void emitAssign(StmtBlock stmt, Expression2 value, @Nullable Expression2 target);

    /**
     * Emits the assignment of the stack pointer's value at function entry to the register that
     * keeps it.
     */
    public void emitStackPointer(StmtBlock stmt, InitStackPointer value, Register target)
    {
        this.emitAssign(stmt, value, target);
    }

    /**
     * Emits the assignment of a register parameter's value to its register.
     */
    public void emitArgument(StmtBlock stmt, Argument value, Register target)
    {
        this.emitAssign(stmt, value, target);
    }

    /**
     * Builds the expression for the values a call leaves behind. With no signature, this is the
     * base register at the default size.
     */
    protected Expression2 buildCallResult(FunctionType func)
    {
        if (func == null)
        {
            return ctx.registerOperand(ctx.getBaseName(), ctx.getDefaultSize());
        }
        ParameterList list = func.getReturns();
        if (func.returnsVoid())
        {
            VoidValue result = new VoidValue();
            result.setVoidSize();
            return result;
        }
        if (list.size() == 1)
        {
            Register result;
            Parameter parameter = list.get(0);
            Location loc = parameter.getLocation();
            int bytes = parameter.getType().sizeOf(null);
            if (loc.getKind() == LocationKind.REGISTER)
            {
                result = ctx.parameterOperand(parameter, null);
            }
            else if (loc.getKind() == LocationKind.STACK)
            {
                // A single return on the stack is rejected here.
                throw new RuntimeException("assertion error");
            }
            else if (loc.getKind() == LocationKind.UNKNOW)
            {
                // An UNKNOW location falls back to the register that ctx.registerNameOfSize picks
                // for the return's byte width.
                String registerName = ctx.registerNameOfSize(bytes);
                result = ctx.registerOperand(registerName, bytes);
            }
            else
            {
                throw new RuntimeException();
            }
            return result;
        }
        // With several returns, each return must be in a register. They are combined into a
        // NamedExprList of name-to-register pairs.
        List fields = new ArrayList();
        for (int i = 0; i < list.size(); ++i)
        {
            Parameter parameter = list.get(i);
            Location loc = parameter.getLocation();
            assert loc.getKind() == LocationKind.REGISTER;
            NameExp shift = NameExp.of(parameter.getName());
            Register param = ctx.parameterOperand(parameter, null);
            KeyValueExpr augmentedParameter = new KeyValueExpr(shift, param);
            augmentedParameter.setParent(param);
            fields.add(augmentedParameter);
        }
        NamedExprList result = new NamedExprList(fields);
        result.setAltDefaultSize();
        return result;
    }

    public abstract void processBlock(AsmLine line, int index);

    public abstract void initialize();

    /**
     * Finds the target block for operand index.
     */
    protected int blockNumber(AsmLine obj, int index)
    {
        if (this.blockNumMode)
        {
            // In block-number mode, the operand text is parsed directly: "blockNum12" gives 12,
            // while text without the prefix gives 50. Text such as "blockNumX" makes parseInt
            // throw a NumberFormatException.
            String blockName = obj.operands[index];
            if (blockName.startsWith("blockNum"))
            {
                return Integer.parseInt(blockName.replace("blockNum", ""));
            }
            return 50;
        }
        return obj.getTargetBlock(index);
    }

    /**
     * Appends one Branch per distinct target block, in the order that targets first appear.
     * Operand 0 is skipped, and operand i stands for case value i-1.
     */
    protected void buildSwitchCases(List out, AsmLine obj, Expression2 condition)
    {
        // Maps each target block to the case values that jump to it. LinkedHashMap keeps the
        // branches in first-seen order.
        Map children = new LinkedHashMap<>();
        for (int i = 1; i < obj.operands.length; ++i)
        {
            int caseId = i - 1;
            int target = this.blockNumber(obj, i);
            if (!children.containsKey(target))
            {
                children.put(target, new ArrayList<>());
            }
            ((List) children.get(target)).add(caseId);
        }
        for (Map.Entry entry : (Set<Map.Entry>) children.entrySet())
        {
            List list = new ArrayList();
            for (Integer id : (List<Integer>)entry.getValue())
            {
                IntConstant label = OperandParser.intConstant(id, condition);
                label.setParent(condition);
                ComparisonSimplifier branch = new ComparisonSimplifier("==", condition, label);
                list.add(branch);
            }
            Expression2 branchCondition;
            // A target with one case is tested with a single equality. Several cases are combined
            // with LogicalOr. For example, the operands [x, blockNum3, blockNum5, blockNum3] give
            // block 3 the condition "cond==0 or cond==2" and block 5 the condition "cond==1".
            if (list.size() == 1)
            {
                branchCondition = (Expression2)list.get(0);
            }
            else
            {
                branchCondition = new LogicalOr(list);
            }
            out.add(new Branch(branchCondition, (Integer)entry.getKey()));
        }
    }

    public abstract ArgSlot allocateArg(int stackOffset, ValueType type);

    public abstract Register newTemp();

    /**
     * Selects how blockNumber reads targets; see blockNumMode.
     */
    public void setUseBlockNumbers(boolean value)
    {
        this.blockNumMode = value;
    }

    protected LoadNode emitRegisterLoad(Expression2 dst, MarkedNode address)
    {
        DecompilerContext.INSTANCE.checkMemoryExpr(address);
        LoadNode result = new LoadNode(address.getChild(0), dst);
        result.setVoidSize();
        if (address.isRecordedSigned())
        {
            dst.setSigned();
        }
        if (address.isRecordedUnsigned())
        {
            dst.setUnsigned();
        }
        return result;
    }

    /**
     * Emits tmp = tmp + delta through the subclass's emitFlagAssign, followed by an EmptyStackStmt
     * for the same delta, where tmp is a fresh register from newTemp.
     */
    protected void emitStackAdjust(StmtBlock stmt, int delta)
    {
        Register tmp = this.newTemp();
        IntConstant deltaValue = OperandParser.intConstant(delta, tmp);
        deltaValue.setParent(tmp);
        SumOperation update = new SumOperation(tmp, deltaValue);
        update.setParent(tmp);
        this.emitFlagAssign(stmt, update, tmp);
        EmptyStackStmt pop = new EmptyStackStmt(delta);
        stmt.add(pop);
    }

    /**
     * Requires every trait of expr to be a FixedTrait; this is checked only with -ea.
     */
    protected void assertWriteOnly(Expression2 expr)
    {
        for (Trait trait : (Set<Trait>) DecompilerContext.INSTANCE.traitsOf(expr))
        {
            assert trait instanceof FixedTrait : expr + " " + trait;
        }
    }

    /**
     * Copies each flag and each cmp_ flag back from its "_shadow" register; the reversed form
     * copies both into it.
     */
    protected void emitFlagPairs(StmtBlock stmt)
    {
        for (FlagEntry flag : (Collection<FlagEntry>) ctx.getFlagNames())
        {
            Register real = ctx.flagOperand(flag.flagName, true);
            Register shadow = ctx.flagOperand(flag.flagName, false);
            stmt.add(new AssignStmt(StmtType.FLAG, real, shadow));
        }
        for (String flagName : (Set<String>) ctx.getFlagSet())
        {
            Register real = new Register(CMP_PREFIX + flagName);
            Register shadow = new Register(CMP_PREFIX + flagName + "_shadow");
            real.setBitSize();
            shadow.setBitSize();
            stmt.add(new AssignStmt(StmtType.FLAG, shadow, real));
        }
    }

    /**
     * Copies in the opposite direction to emitFlagPairs, in both loops, so each copy that
     * emitFlagPairs makes is swapped here.
     */
    protected void emitFlagPairsReversed(StmtBlock stmt)
    {
        for (FlagEntry flag : (Collection<FlagEntry>) ctx.getFlagNames())
        {
            Register real = ctx.flagOperand(flag.flagName, false);
            Register shadow = ctx.flagOperand(flag.flagName, true);
            stmt.add(new AssignStmt(StmtType.FLAG, real, shadow));
        }
        for (String flagName : (Set<String>) ctx.getFlagSet())
        {
            Register real = new Register(CMP_PREFIX + flagName + "_shadow");
            Register shadow = new Register(CMP_PREFIX + flagName);
            real.setBitSize();
            shadow.setBitSize();
            stmt.add(new AssignStmt(StmtType.FLAG, shadow, real));
        }
    }

    public void emitNoArgCall(FunctionType f, ProgramData graph, Set trash, CodeAddress trigger)
    {
        // Only callees with no parameters are considered. For those, the resolver collects into a
        // builder, and the table is updated only if the signature changes.
        if (f.getParameters().size() == 0)
        {
            FunctionBuilder build = new FunctionBuilder(f);
            this.resolver.collectInto(f, build, trash);
            // As in LocalsRecognizer, only a changed signature is stored: setFunction drops the
            // proposal of GuessParametersPass, and a transform that collects no register (x86)
            // changes nothing.
            if (!build.build().equals(f))
            {
                graph.setFunction(trigger, build.build());
                graph.flushIfDirty();
            }
        }
    }

    /**
     * Combines two values resized to bytes. Signed mode uses ResizeNode and DivNode; unsigned mode
     * uses ResizeExpr and ShiftExpr.
     */
    protected Expression2 emitSelect(int bytes, boolean signed, Expression2 source, Expression2 firstValue, Expression2 secondValue)
    {
        Expression2 lowPart = signed ? new ResizeNode(firstValue) : new ResizeExpr(firstValue);
        Expression2 hiPart = signed ? new ResizeNode(secondValue) : new ResizeExpr(secondValue);
        lowPart.setPrimitiveSize(bytes);
        hiPart.setPrimitiveSize(bytes);
        Expression2 fullValue = signed ? new DivNode(lowPart, hiPart) : new ShiftExpr(lowPart, hiPart);
        fullValue.setPrimitiveSize(bytes);
        // Signedness is set on the caller's own expressions as well as on the new nodes, including
        // source, which is not part of the returned tree.
        if (signed)
        {
            firstValue.setSigned();
            secondValue.setSigned();
            lowPart.setSigned();
            hiPart.setSigned();
            source.setSigned();
            fullValue.setSigned();
        }
        else
        {
            firstValue.setUnsigned();
            secondValue.setUnsigned();
            lowPart.setUnsigned();
            hiPart.setUnsigned();
            source.setUnsigned();
            fullValue.setUnsigned();
        }
        return fullValue;
    }

    /**
     * Builds a bit-sized UNSIGNED_LESS comparison of the two operands.
     */
    protected Expression2 emitUnsignedLess(Expression2 left, Expression2 right)
    {
        ComparisonSimplifier result = new ComparisonSimplifier(CondCode.UNSIGNED_LESS, left, right);
        result.setBitSize();
        return result;
    }

    /**
     * Builds a bit-sized XorExpr of a and b.
     */
    protected Expression2 emitOverflow(Expression2 a, Expression2 b)
    {
        XorExpr result = new XorExpr(a, b);
        result.setBitSize();
        return result;
    }

    /**
     * Same as emitUnsignedOverflow with no carry input.
     */
    protected Expression2 emitBorrowCheck(Expression2 a, Expression2 b)
    {
        return this.emitUnsignedOverflow(a, b, null);
    }

    /**
     * Both operands, and the carry if there is one, are widened to twice their width and added.
     * The sum is then compared, with UNSIGNED_MORE, against a constant built by BitVector.ones.
     * For 4-byte operands, the sum is 8 bytes wide and the constant is built from 8 and 32.
     */
    protected Expression2 emitUnsignedOverflow(Expression2 left, Expression2 right, Expression2 carry)
    {
        int bytes = left.size.getSize();
        int wideSize = 2 * bytes;
        ResizeExpr lVal = new ResizeExpr(left);
        lVal.setPrimitiveSize(wideSize);
        ResizeExpr rVal = new ResizeExpr(right);
        rVal.setPrimitiveSize(wideSize);
        Expression2 result;
        if (carry != null)
        {
            ResizeExpr cVal = new ResizeExpr(carry);
            cVal.setPrimitiveSize(wideSize);
            result = new SumOperation(lVal, rVal, cVal);
        }
        else
        {
            result = new SumOperation(lVal, rVal);
        }
        result.setPrimitiveSize(wideSize);
        IntConstant limit = new IntConstant(BitVector.ones(wideSize, bytes * 8));
        limit.setPrimitiveSize(wideSize);
        ComparisonSimplifier condition = new ComparisonSimplifier(CondCode.UNSIGNED_MORE, result, limit);
        condition.setBitSize();
        return condition;
    }

    /**
     * Wraps a and b in a bit-sized PairSplitOperation.
     */
    protected Expression2 emitTest(Expression2 a, Expression2 b)
    {
        PairSplitOperation test = new PairSplitOperation(a, b);
        test.setBitSize();
        return test;
    }
}
