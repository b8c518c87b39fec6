/*
 * Translates AArch64 assembly lines into statements and expressions, and classifies each line's
 * control flow. emitCall walks a function's lines and dispatches on the mnemonic. Loads, stores,
 * arithmetic, flag updates, branches, calls and system instructions each become expressions, and a
 * line's statements are appended only once the whole line has translated. processTask separately
 * records each line's kind, its jump and call targets and the globals it references. Every
 * register write goes through emitAssign, which keeps overlapping views of one register in step:
 * vector lanes through emitMoveAndZeroUpper and emitHalfRegisterMoves, and general registers by
 * mirroring the 4-byte and 8-byte views. initialize registers the builtins the emitted calls name,
 * and allocateArg and StackArguments share the layout of 8-byte argument slots at sp+8*i.
 */
package obrilia;

import static obrilia.OperandParser.createConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Dispatch is by the string that ctx.getMnemonic returns, so real instructions and
 * pseudo-mnemonics such as macro, trashflags, saveflags, br2, synnop and postNoReturnCallMarker
 * share one chain of branches, and their order decides which branch a mnemonic reaches first.
 */
public class AArch64Translator extends AbstractCallEmitter {
    private static final int debugLevel = Settings.getInt("debuglevel_parser");
    private static final boolean debugEnabled = debugLevel > 0;
    private static final Log log = Log.get(AArch64Translator.class);
    /**
     * Matches an operand that is exactly a code address: hex digits after 0x, an optional
     * bracketed pair of numbers, an optional dotted number, then (loc). processTask uses it to
     * pick fixed jump and call targets.
     */
    private static final Pattern hexLocPattern = Pattern.compile("0x[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)");
    /**
     * The same address form anywhere inside an operand, captured as group 1, so
     * collectAddressTaken can find an address that sits inside a bracketed memory operand as well
     * as one that is the whole operand.
     */
    private static final Pattern hexLocLinePattern = Pattern.compile(".*(0x[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)).*");
    /**
     * The constructor passes a new RegisterFile as the first superclass argument, and this field
     * reads ctx as that type for lane, vector and register-type queries; field initializers run
     * after the superclass constructor, so ctx is already set here.
     */
    private final RegisterFile regFile = (RegisterFile) ctx;

    public AArch64Translator(ProgramData program, SectionTable sections, BuiltinRegistry builtins) {
        super(new RegisterFile(), program, sections, builtins, new CallingConventionPass());
    }

    @Override
    public void emitCall(MethodContext methodCtx, List instructions, List statements, List branches, @Nullable FunctionType function, ProgramData program) {
        for (int i = 0; i < instructions.size(); i++) {
            AsmLine current = (AsmLine) instructions.get(i);
            try {
                String mnemonic = ctx.getMnemonic(current);

                // The operand size of the whole line; the flag-setting branches (cmp, cmn, tst,
                // bics) and the float branches use it as the width of their results and constants.
                int primitiveSize = ctx.getOperandSize(current);
                StmtBlock block = new StmtBlock(current.toString());
                String line = current.getText();
                // Chooses between the scalar and vector branches of add, fadd, fdiv, movi, fmov
                // and ucvtf; a line with no operands counts as scalar.
                boolean isVecOp = current.operands.length > 0 && regFile.isVectorReg(current.operands[0]);

                if ("stp".equals(mnemonic) || mnemonic.startsWith("str") || mnemonic.startsWith("stur")) {
                    // parseStoreOperation tells a plain store (str, stur) from a pair store (stp)
                    // and a narrowing store (strb, strh and their stur forms), and for a narrowing
                    // store how many bytes are written.
                    StoreSpec spec = parseStoreOperation(mnemonic);
                    // A pair store lists two registers before the address, so the memory operand
                    // starts at index 2; e.g. stp x29, x30, [sp, #-16]! has its address at
                    // operands[2], while str x0, [x1] has it at operands[1].
                    int targetOperand = spec.form == OperandForm.TwoRegs ? 2 : 1;
                    WritebackAddress memory = parseMemoryOperand(current.operands, targetOperand);

                    Expression2 address = memory.getAddress();
                    Register reg = ctx.parseRegisterOperand(current.operands[0]);
                    // accessSize is the register's byte size, 8 for an x register and 4 for a w
                    // register; it is the step to the second slot of a pair.
                    int accessSize = reg.size.getSize();
                    Expression2 source = reg;
                    // For strb w0, [x1] the spec amount is 1, so the 4-byte w0 passes through
                    // TypeConversionExpr sized 1 before the store; plain and pair stores write the
                    // full register.
                    if (spec.form == OperandForm.Narrow) {
                        source = new TypeConversionExpr(source);
                        source.setPrimitiveSize(spec.amount);
                    }
                    // Idea: create memory store with register as source
                    LoadNode dest = new LoadNode(address, source);
                    // A store has no register destination. The void size satisfies the size
                    // assertion in emitAssignRaw, and the null destination makes emitAssign emit
                    // it as a statement with no target.
                    dest.setVoidSize();
                    emitAssign(block, dest, null);
                    if (spec.form == OperandForm.TwoRegs) {
                        Register otherSrcReg = ctx.parseRegisterOperand(current.operands[1]);
                        assert reg.size == otherSrcReg.size;
                        // The second register goes into the next slot: for stp x0, x1, [sp] the
                        // address is sp+8, and for a w pair it is sp+4.
                        SumOperation otherAddr = new SumOperation(address, createConstant(accessSize, address));
                        otherAddr.setDefaultSize();
                        LoadNode dest2 = new LoadNode(otherAddr, otherSrcReg);
                        dest2.setVoidSize();
                        emitAssign(block, dest2, null);
                    }
                    // Any base-register update that WritebackAddress emits comes after the stores,
                    // which were built from the address returned by getAddress.
                    memory.emit(block);
                } else if ("ldp".equals(mnemonic) || "ldpsw".equals(mnemonic) || mnemonic.startsWith("ldr") || mnemonic.startsWith("ldur")) {
                    // parseDestRegister is used so that a zero-register destination does not reach
                    // the zero-register check in emitAssignRaw; dstPrimitiveSize then sets the
                    // width each spec widens to.
                    Register reg = parseDestRegister(current.operands[0]);
                    int dstPrimitiveSize = reg.size.getSize();
                    ExtendSpec[] specs = parseLoadOperation(mnemonic, dstPrimitiveSize);

                    // One spec per loaded register, so the memory operand sits right after the
                    // registers: index 1 for ldr and its variants, index 2 for ldp and ldpsw.
                    int targetOperand = specs.length;
                    WritebackAddress memory = parseMemoryOperand(current.operands, targetOperand);

                    for (int op = 0; op < specs.length; op ++) {
                        Expression2 memExpr = memory.getAddress();
                        if (op == 1) {
                            // the second register of a pair is loaded from the slot after the first one
                            memExpr = new SumOperation(memExpr, createConstant(specs[0].sourceBits, memExpr));
                            memExpr.setDefaultSize();
                            // Only the second register of a pair is parsed here with
                            // parseRegisterOperand; the first came through parseDestRegister.
                            reg = ctx.parseRegisterOperand(current.operands[1]);
                        }
                        Expression2 source = new LiftExpr(memExpr);
                        ExtendSpec spec = specs[op];
                        if (reg.size.isInt()) {
                            // A narrower source is read at its own size and then widened to
                            // destBits. For ldrsh w0, [x1] the spec is Signed with sizes 2 and 4,
                            // so the 2-byte read is wrapped in ResizeNode; ldrh uses ResizeExpr
                            // instead.
                            if (spec.sourceBits != spec.destBits) {
                                source.setPrimitiveSize(spec.sourceBits);
                                if (spec.mode == ExtendMode.Zero) {
                                    source = new ResizeExpr(source);
                                } else if (spec.mode == ExtendMode.Signed) {
                                    source = new ResizeNode(source);
                                } else {
                                    // parseLoadOperation only builds NoExtend specs with equal
                                    // sizes, so only Zero and Signed specs get this far with
                                    // differing sizes.
                                    throw new RuntimeException();
                                }
                            }
                            source.setPrimitiveSize(spec.destBits);
                        } else {
                            // Non-integer registers are read directly at the float size;
                            // parseLoadOperation gives them equal sizes because the destination
                            // size is used as the source size.
                            assert spec.sourceBits == spec.destBits;
                            source.setFloatSize(spec.destBits);
                        }
                        // emitAssign also writes the register's other views, so a load into w0
                        // updates x0 too.
                        emitAssign(block, source, reg);
                    }
                    memory.emit(block);
                } else if ("ld1".equals(mnemonic)) {
                    // I expect ld1 to only used for loading a vector from memory
                    List<BitLayout> vecTypes = regFile.vectorLayouts(current.operands[0]);
                    // A single layout is expected, so each lane below uses the same width and
                    // count.
                    assert vecTypes.size() == 1;
                    BitLayout vecType = vecTypes.get(0);
                    WritebackAddress memory = parseMemoryOperand(current.operands, 1);
                    Expression2 memExpr = memory.getAddress();
                    OperandList lanes = new OperandList(this, vecType);
                    // Lane j is read from memExpr + j*width; for a layout of four 4-byte lanes the
                    // reads are at offsets 0, 4, 8 and 12.
                    for (int j = 0; j < vecType.count; j++) {
                        Expression2 addr = new SumOperation(memExpr, createConstant(j * vecType.width, memExpr));
                        addr.addEqualTrait(memExpr);
                        LiftExpr load = new LiftExpr(addr);
                        load.setPrimitiveSize(vecType.width);
                        lanes.add(j, load);
                    }
                    // emitVectorCopy writes the lanes into the vector register, zeroes the upper
                    // half for the isEightBit layouts and refreshes the overlapping views.
                    emitVectorCopy(block, lanes);
                    memory.emit(block);
                } else if ("st1".equals(mnemonic)) {
                    // I expect st1 to only used for writing to memory
                    List<BitLayout> vecTypes = regFile.vectorLayouts(current.operands[0]);
                    assert vecTypes.size() == 1;
                    BitLayout vecType = vecTypes.get(0);
                    WritebackAddress memory = parseMemoryOperand(current.operands, 1);
                    Expression2 memExpr = memory.getAddress();
                    // Mirrors ld1: lane j of the register, taken from laneReg, is stored at
                    // memExpr + j*width.
                    for (int j = 0; j < vecType.count; j++) {
                        Expression2 addr = new SumOperation(memExpr, createConstant(j * vecType.width, memExpr));
                        addr.addEqualTrait(memExpr);
                        Register reg = regFile.laneReg(vecType, j);
                        LoadNode store = new LoadNode(addr, reg);
                        store.setVoidSize();
                        emitAssign(block, store, null);
                    }
                    memory.emit(block);
                } else if ("macro".equals(mnemonic)) {
                    // the builtin is named by the "_"-prefixed operand; operands before and after it are passed separately
                    List<String> operands = new ArrayList<>();
                    String name = null;
                    List<String> names = new ArrayList<>();
                    // For operands x0, _helper, x1, x2 the builtin looked up is helper, operands
                    // holds x0 and names holds x1 and x2. A second underscore-prefixed operand
                    // trips the assert, and without one the line fails at the name check.
                    for (String operand : current.operands) {
                        if (operand.startsWith("_")) {
                            assert name == null;
                            name = operand;
                        } else if (name == null) {
                            operands.add(operand);
                        } else {
                            names.add(operand);
                        }
                    }
                    assert name != null : "Bad synatx in " + current;
                    emitCallWithArgs(block, types.getBuiltin(name.substring(1)), names, operands);
                } else if ("trashflags".equals(mnemonic)) {
                    assert current.operands.length == 0;
                    // Both helpers are called with an empty string; the line takes no operands.
                    emitFlagsZero(block, "");
                    emitFlagsFalseExcept(block, "");
                } else if (mnemonic.equals("saveflags")) {
                    emitFlagPairsReversed(block);
                } else if (mnemonic.equals("restoreflags")) {
                    emitFlagPairs(block);
                } else if ("setflag".equals(mnemonic)) {
                    // Takes a flag name and an immediate: #0 goes to emitFlagsCleared and #1 to
                    // emitFlagsSet. Any other value throws, which the catch below turns into a
                    // failure naming the line.
                    assert current.operands.length == 2;
                    String state = current.operands[1];
                    if ("#0".equals(state)) {
                        emitFlagsCleared(block, current.operands[0]);
                    } else if ("#1".equals(state)) {
                        emitFlagsSet(block, current.operands[0]);
                    } else {
                        throw new RuntimeException();
                    }
                    // Called with no arguments after the single flag is written, unlike trashflags
                    // and tst, which pass an empty string.
                    emitFlagsFalseExcept(block);
                } else if (mnemonic.equals("mov")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    // The source is parsed at the destination's byte size, so an immediate gets
                    // the same width as the register it is moved into.
                    Expression2 src = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED, dest.size.getSize());
                    // A register that regFile reports as wide goes through emitMove, which writes
                    // it and refreshes the overlapping lanes without zeroing any lanes. Other
                    // registers go through emitAssign and its usual lane and view handling.
                    if (regFile.isWideReg(current.operands[0])) {
                        emitMove(block, src, dest);
                    } else {
                        emitAssign(block, src, dest);
                    }
                } else if (mnemonic.equals("movk")) {
                    assert current.operands.length == 2 || current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register reg = ctx.parseRegisterOperand(current.operands[0]);
                    Expression2 value = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED, reg.size.getSize());
                    int lslBits;
                    if (current.operands.length == 2) {
                        lslBits = 0;
                    } else {
                        // The shift is the number after # in the third operand, e.g. lsl #32 gives
                        // 32; with no third operand the field is the lowest 16 bits.
                        lslBits = Integer.parseInt(current.operands[2].split("#")[1]);
                    }
                    // ones(size, 16) is the low 16-bit mask; inverted and rotated left by lslBits,
                    // it keeps every bit outside the target field. For movk x0, #0x1234, lsl #16
                    // only bits 16 to 31 of x0 are cleared.
                    IntConstant clear = new IntConstant(BitVector.ones(reg.size.getSize(), 16).not().rotateLeft((long) lslBits));
                    clear.addEqualTrait(reg);
                    Expression2 clearing = BitwiseAnd.simplifiedAnd(reg, clear);
                    clearing.addEqualTrait(reg);
                    // The immediate is placed with TruncateNode by lslBits and then ORed into the
                    // cleared register, so the other three 16-bit fields keep their values.
                    Expression2 lowered = new TruncateNode(value, createConstant(lslBits, value));
                    lowered.addEqualTrait(reg);
                    Expression2 combined = OrNode.of(clearing, lowered);
                    combined.addEqualTrait(reg);
                    emitAssign(block, combined, reg);
                } else if (mnemonic.equals("adr") || mnemonic.equals("adrp")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register reg = ctx.parseRegisterOperand(current.operands[0]);
                    // LEA mode parses the operand as an address of the line's operand size in
                    // bytes, not as a memory read, so adrp x0, followed by a global, yields that
                    // global's address.
                    Expression2 operand = ctx.parseOperand(current.operands[1], ctx.getOperandSize().getBytes(), AccessMode.LEA, NumberType.INT);
                    emitAssign(block, operand, reg);
                } else if ("b.cond".equals(mnemonic)) {
                    assert current.operands.length == 1;
                    // The condition comes from ctx.resolveCondition with the "b." prefix and is
                    // turned into a flag read; the target is the block that the first operand
                    // names.
                    Expression2 op = resolveFlagRead(ctx.resolveCondition(current, "b."));
                    branches.add(new Branch(op, blockNumber(current, 0)));
                } else if ("b".equals(mnemonic)) {
                    assert current.operands.length == 1;
                    // A null condition marks the branch as unconditional.
                    branches.add(new Branch(null, blockNumber(current, 0)));
                } else if ("br".equals(mnemonic)) {
                    assert current.operands.length == 1;
                    // This is normally done with a jump table structure
                    throw new RuntimeException("There is an indirect jump which should be resolved with a jump table user info or some transformation.");
                } else if ("br2".equals(mnemonic)) {
                    // The index register is the first operand; buildSwitchCases makes the case
                    // branches, and processTask requires every later operand to be a fixed
                    // address.
                    buildSwitchCases(branches, current, ctx.parseRegisterOperand(current.operands[0]));
                } else if ("ret".equals(mnemonic)) {
                    // The return value comes from buildCallResult for the current function type,
                    // which may be null.
                    Expression2 retVal = buildCallResult(function);
                    block.add(new ReturnStmt(retVal));
                } else if (mnemonic.equals("bl") || mnemonic.equals("blr")) {
                    assert current.operands.length == 1 : current.operands.length + " " + Arrays.asList(current.operands);
                    String target = current.operands[0];
                    // A target ending in (loc) is a fixed address: the text without (loc) is
                    // parsed, and a function at that address is looked up or created in the
                    // program before the call is emitted.
                    if (target.endsWith("(loc)")) {
                        String address = target.replace("(loc)", "");
                        assert address.startsWith("0x");
                        CodeAddress callee = AddressFactory.parse(address);
                        emitFunctionCall(block, program.getOrCreateFunction(callee, false), callee);
                    } else {
                        // indirect call through a function pointer
                        Expression2 funcPtr = ctx.parseOperand(target, AccessMode.UNSPECIFIED);
                        // The builtin's result goes into the register that resultOperand returns
                        // for CALL_RESULT, sized by the operand size.
                        Register resultReg = ctx.resultOperand(ReturnRegister.CALL_RESULT, ctx.getOperandSize().getBytes());
                        ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_redirectCall"), funcPtr);
                        block.add(new AssignStmt(StmtType.NORMAL, call, resultReg));
                    }
                } else if (mnemonic.equals("msr")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    String dest = current.operands[0];
                    Expression2 source;
                    // The value written is a register or a one-byte immediate; the system
                    // register's name travels as a one-byte Label.
                    if (ctx.isRegister(current.operands[1])) {
                        source = ctx.parseRegisterOperand(current.operands[1]);
                    } else {
                        source = ctx.parseSized(current.operands[1], AccessMode.UNSPECIFIED, 1, NumberType.INT);
                    }
                    Expression2 destLabel = new Label(dest);
                    destLabel.setSingleByte();
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_writeSystemRegister"), destLabel, source);
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("mrs")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    String sourceLabel = current.operands[1];
                    Expression2 sourceLabelExpr = new Label(sourceLabel);
                    sourceLabelExpr.setSingleByte();
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_readSystemRegister"), sourceLabelExpr);
                    // The call result takes the destination's traits before being assigned, so it
                    // passes the size check in emitAssignRaw.
                    call.addEqualTrait(dest);
                    emitAssign(block, call, dest);
                } else if (mnemonic.equals("prfm")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    String sourceLabel = current.operands[0];
                    // prfm passes the address that the memory operand computes and the prefetch
                    // operation's name; any writeback that parseMemoryOperand sets up is not
                    // emitted here.
                    WritebackAddress memory = parseMemoryOperand(current.operands, 1);
                    Expression2 operationLabel = new Label(sourceLabel);
                    operationLabel.setSingleByte();
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_prefetchMemory"), operationLabel, memory.getAddress());
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("dc") || mnemonic.equals("ic")) {
                    assert current.operands.length == 1 || current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    String dest = current.operands[0];
                    Register addr;
                    // With no address operand the zero register xzr is passed, so the builtin
                    // always gets two arguments.
                    if (current.operands.length == 2) {
                        addr = ctx.parseRegisterOperand(current.operands[1]);
                    } else {
                        addr = ctx.parseRegisterOperand("xzr");
                    }
                    Expression2 destExpr = new Label(dest);
                    destExpr.setSingleByte();
                    String func;
                    if (mnemonic.equals("dc")) {
                        func = "aarch64_dataCacheOperation";
                    } else if (mnemonic.equals("ic")) {
                        func = "aarch64_instructionCacheOperation";
                    } else {
                        throw new RuntimeException();
                    }
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_" + func), destExpr, addr);
                    call.setSingleByte();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("dmb") || mnemonic.equals("dsb")) {
                    // The barrier option text from the first operand becomes a one-byte Label, and
                    // the mnemonic picks which builtin is called.
                    assert current.operands.length == 0 || current.operands.length == 1 : current.operands.length + " " + Arrays.asList(current.operands);
                    String dest = current.operands[0];
                    Expression2 destExpr = new Label(dest);
                    destExpr.setSingleByte();
                    String func;
                    if (mnemonic.equals("dmb")) {
                        func = "aarch64_dataMemoryBarrier";
                    } else if (mnemonic.equals("dsb")) {
                        func = "aarch64_dataSynchronizationBarrier";
                    } else {
                        throw new RuntimeException();
                    }
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_" + func), destExpr);
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("isb")) {
                    assert current.operands.length == 0 : current.operands.length + " " + Arrays.asList(current.operands);
                    // isb takes no operand, so the fixed label sy is passed to keep the
                    // one-argument form of the barrier builtin.
                    Expression2 modeLabel = new Label("sy");
                    modeLabel.setSingleByte();
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_" + "aarch64_instructionSynchronizationBarrier"), modeLabel);
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("wfe") || mnemonic.equals("wfi")) {
                    assert current.operands.length == 0 : current.operands.length + " " + Arrays.asList(current.operands);
                    String func;
                    if (mnemonic.equals("wfe")) {
                        func = "aarch64_waitForEvent";
                    } else if (mnemonic.equals("wfi")) {
                        func = "aarch64_waitForInterrupt";
                    } else {
                        throw new RuntimeException();
                    }
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_" + func));
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("tlbi")) {
                    assert current.operands.length == 1 : current.operands.length + " " + Arrays.asList(current.operands);
                    String dest = current.operands[0];
                    Expression2 destExpr = new Label(dest);
                    destExpr.setSingleByte();
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_" + "aarch64_invalidateTlb"), destExpr);
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("smc")) {
                    assert current.operands.length == 1 : current.operands.length + " " + Arrays.asList(current.operands);
                    // The immediate is parsed as 2 bytes, matching the u2 parameter the
                    // secureMonitorCall builtin is registered with.
                    Expression2 imm = ctx.parseSized(current.operands[0], AccessMode.UNSPECIFIED, 2, NumberType.INT);
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_" + "aarch64_secureMonitorCall"), imm);
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("stlr")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register reg1 = ctx.parseRegisterOperand(current.operands[0]);
                    Register base = parseBracketed(current.operands[1]);
                    // sizeSuffix adds W for a 4-byte source and X for an 8-byte one; any other
                    // size throws.
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_storeRelease" + sizeSuffix(reg1)), base, reg1);
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if (mnemonic.equals("ldar")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Register base = parseBracketed(current.operands[1]);
                    // Same suffix scheme as stlr, chosen from the destination's size.
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_loadAquire" + sizeSuffix(dest)), base);
                    call.addEqualTrait(dest);
                    emitAssign(block, call, dest);
                } else if (mnemonic.equals("ldarb")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Register base = parseBracketed(current.operands[1]);
                    // The byte and halfword forms have their own fixed suffixes B and H instead of
                    // going through sizeSuffix.
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_loadAquireB"), base);
                    call.addEqualTrait(dest);
                    emitAssign(block, call, dest);
                } else if (mnemonic.equals("ldarh")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Register base = parseBracketed(current.operands[1]);
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_loadAquireH"), base);
                    call.addEqualTrait(dest);
                    emitAssign(block, call, dest);
                } else if (mnemonic.equals("ldaxr")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Register base = parseBracketed(current.operands[1]);
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_loadAquireExclusive" + sizeSuffix(dest)), base);
                    call.addEqualTrait(dest);
                    emitAssign(block, call, dest);
                } else if (mnemonic.equals("ldxr")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Register base = parseBracketed(current.operands[1]);
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_loadExclusive" + sizeSuffix(dest)), base);
                    call.addEqualTrait(dest);
                    emitAssign(block, call, dest);
                } else if (mnemonic.equals("stxr")) {
                    assert current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    // The first operand receives the status that the store-exclusive call returns,
                    // the second is the value stored, and the third is the bracketed base address.
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Register src = ctx.parseRegisterOperand(current.operands[1]);
                    Register base = parseBracketed(current.operands[2]);
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_storeExclusive" + sizeSuffix(src)), base, src);
                    // The status is sized at 4 bytes, so it matches the w register that receives
                    // it under the size check in emitAssignRaw.
                    call.setPrimitiveSize(4);
                    emitAssign(block, call, dest);
                } else if (mnemonic.equals("stlxr")) {
                    assert current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Register src = ctx.parseRegisterOperand(current.operands[1]);
                    Register base = parseBracketed(current.operands[2]);
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_storeReleaseExclusive" + sizeSuffix(src)), base, src);
                    call.setPrimitiveSize(4);
                    emitAssign(block, call, dest);
                } else if (mnemonic.matches("^[us]xt[bhw]$")) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    // The mnemonic itself is passed as the extend text: for uxtb, character 3 is
                    // b, so the value is narrowed to 1 byte and widened with ResizeExpr; sxth uses
                    // ResizeNode from 2 bytes. With no # no shift is applied.
                    Expression2 source = applyShiftOrExtend(ctx.parseRegisterOperand(current.operands[1]), mnemonic);
                    source.addEqualTrait(dest);
                    emitAssign(block, source, dest);
                } else if (mnemonic.equals("neg") || mnemonic.equals("mvn")) {
                    assert current.operands.length == 2 || current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    // The source may carry a shift in a third operand, which parseShiftedOperand
                    // applies at the destination's size.
                    Expression2 source = parseShiftedOperand(dest, current.operands, 1);
                    Expression2 res;
                    if (mnemonic.equals("neg"))
                        res = new NegationExpr(source);
                    else if (mnemonic.equals("mvn"))
                        res = new UnaryExpression(source);
                    else throw new RuntimeException();
                    res.addEqualTrait(source);
                    emitAssign(block, res, dest);
                } else if (!isVecOp && (mnemonic.equals("add") || mnemonic.equals("sub") ||
                        mnemonic.equals("asr") || mnemonic.equals("lsl") || mnemonic.equals("lsr") ||
                        mnemonic.equals("and") || mnemonic.equals("orr") || mnemonic.equals("eor") ||
                        mnemonic.equals("bic") || mnemonic.equals("bics") || mnemonic.equals("orn") ||
                        mnemonic.equals("eon") || mnemonic.equals("mul") || mnemonic.equals("udiv"))) {
                    // Three operands, or four when the last is a shift or extend of the second
                    // source, e.g. add x0, x1, x2, lsl #3.
                    assert current.operands.length == 3 || current.operands.length == 4 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = parseDestRegister(current.operands[0]);
                    Register src1 = ctx.parseRegisterOperand(current.operands[1]);
                    // src2 is parsed at src1's size, so an immediate gets the register's width; an
                    // extend suffix may widen a w register to it.
                    Expression2 src2 = parseShiftedOperand(src1, current.operands, 2);
                    src2.addEqualTrait(src1);
                    Expression2 res;
                    if (mnemonic.equals("add")) {
                        res = new SumOperation(src1, src2);
                    } else if (mnemonic.equals("sub")) {
                        res = new SliceExpr(src1, src2);
                    } else if (mnemonic.equals("asr")) {
                        res = new ArithShiftRight(src1, src2);
                    } else if (mnemonic.equals("lsr")) {
                        res = new RotateExpr(src1, src2);
                    } else if (mnemonic.equals("lsl")) {
                        res = new TruncateNode(src1, src2);
                    } else if (mnemonic.equals("and")) {
                        res = BitwiseAnd.simplifiedAnd(src1, src2);
                    } else if (mnemonic.equals("orr")) {
                        res = OrNode.of(src1, src2);
                    } else if (mnemonic.equals("eor")) {
                        res = new OrExpr(src1, src2);
                    } else if (mnemonic.equals("bic") || mnemonic.equals("bics")) {
                        // bic, orn and eon put the second source through UnaryExpression before
                        // combining it with the first.
                        Expression2 toAnd = new UnaryExpression(src2);
                        toAnd.addEqualTrait(src1);
                        res = BitwiseAnd.simplifiedAnd(src1, toAnd);
                    } else if (mnemonic.equals("orn")) {
                        Expression2 toOr = new UnaryExpression(src2);
                        toOr.addEqualTrait(src1);
                        res = OrNode.of(src1, toOr);
                    } else if (mnemonic.equals("eon")) {
                        Expression2 toEor = new UnaryExpression(src2);
                        toEor.addEqualTrait(src1);
                        res = new OrExpr(src1, toEor);
                    } else if (mnemonic.equals("mul")) {
                        res = new ShiftExpr(src1, src2);
                    } else if (mnemonic.equals("udiv")) {
                        res = new MulExpr(src1, src2);
                    } else {
                        throw new RuntimeException();
                    }
                    res.addEqualTrait(src1);
                    emitAssign(block, res, dest);
                    // Only bics sets flags: N and Z come from the result, C and V are written
                    // false, and then emitFlagsFalseExcept is called with an empty string.
                    if (mnemonic.equals("bics")) {
                        emitFlagsNZ(block, res, primitiveSize);
                        emitFlagWrite(block, "c", new BooleanConstant(false));
                        emitFlagWrite(block, "v", new BooleanConstant(false));
                        emitFlagsFalseExcept(block, "");
                    }
                } else if (mnemonic.equals("umull") || mnemonic.equals("umulh")) {
                    assert current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = parseDestRegister(current.operands[0]);
                    Register src1 = ctx.parseRegisterOperand(current.operands[1]);
                    Register src2 = ctx.parseRegisterOperand(current.operands[2]);
                    // umulh needs the upper half of the full product, so the product is built at
                    // twice the destination width: 16 bytes for an 8-byte destination.
                    boolean high = mnemonic.equals("umulh");
                    int size = dest.size.getSize();
                    if (high) {
                        size *= 2;
                    }
                    boolean sign = mnemonic.startsWith("s");
                    Expression2 res = emitSelect(size, sign, dest, src1, src2);
                    if (high) {
                        assert !sign;
                        // For umulh the 16-byte product goes through RotateExpr by 64 at 16 bytes,
                        // then TypeConversionExpr to 8 bytes; umull keeps the product as
                        // emitSelect returned it.
                        Expression2 shift = new RotateExpr(res, createConstant(64L, 16));
                        shift.setPrimitiveSize(16);
                        res = new TypeConversionExpr(shift);
                        res.setPrimitiveSize(8);
                    }
                    emitAssign(block, res, dest);
                } else if (mnemonic.equals("madd") || mnemonic.equals("msub") || mnemonic.equals("umaddl")) {
                    assert current.operands.length == 4 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = parseDestRegister(current.operands[0]);
                    Expression2 src1 = ctx.parseRegisterOperand(current.operands[1]);
                    Register src2 = ctx.parseRegisterOperand(current.operands[2]);
                    Register src3 = ctx.parseRegisterOperand(current.operands[3]);
                    Expression2 res;
                    if (mnemonic.equals("madd")) {
                        // madd builds the ShiftExpr of the first two sources and adds the third;
                        // msub combines the third with it through SliceExpr.
                        Expression2 mul = new ShiftExpr(src1, src2);
                        mul.addEqualTrait(src1);
                        res = new SumOperation(src3, mul);
                    } else if (mnemonic.equals("msub")) {
                        Expression2 mul = new ShiftExpr(src1, src2);
                        mul.addEqualTrait(src1);
                        res = new SliceExpr(src3, mul);
                    } else if (mnemonic.equals("umaddl")) {
                        // For umaddl the w sources are each passed through ResizeExpr with the
                        // traits of the 8-byte accumulator before they are combined, so all parts
                        // share the accumulator's width.
                        src1 = new ResizeExpr(src1);
                        src1.addEqualTrait(src3);
                        Expression2 rightOperand = new ResizeExpr(src2);
                        rightOperand.addEqualTrait(src3);
                        Expression2 mul = new ShiftExpr(src1, rightOperand);
                        mul.addEqualTrait(src3);
                        res = new SumOperation(src3, mul);
                    } else {
                        throw new RuntimeException();
                    }
                    res.addEqualTrait(src1);
                    emitAssign(block, res, dest);
                } else if (mnemonic.equals("bfxil") || mnemonic.equals("bfi") || mnemonic.equals("ubfx") || mnemonic.equals("ubfiz")) {
                    assert current.operands.length == 4 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = parseDestRegister(current.operands[0]);
                    Expression2 src1 = ctx.parseRegisterOperand(current.operands[1]);
                    IntConstant shift = ctx.parseOperand(current.operands[2], dest);
                    Expression2 res;
                    assert current.operands[3].startsWith("#");
                    // The fourth operand is the field length after #, e.g. #8 gives 8; the third
                    // operand is the bit position, parsed as a constant at the destination's size.
                    long length = Integer.parseInt(current.operands[3].substring(1));
                    if (mnemonic.equals("bfxil")) {
                        // For bfxil x0, x1, #8, #4 the mask covers the low 4 bits. The source goes
                        // through RotateExpr by 8 and is ANDed with that mask, and the rest of x0
                        // is kept by ANDing with the inverted mask before the OR.
                        IntConstant lengthMask = new IntConstant(BitVector.ones(dest.size.getSize(), Math.toIntExact(length)));
                        lengthMask.addEqualTrait(dest);
                        IntConstant destMask = new IntConstant(lengthMask.getNumber().not());
                        destMask.addEqualTrait(dest);
                        src1 = new RotateExpr(src1, shift);
                        src1.addEqualTrait(dest);
                        Expression2 src = BitwiseAnd.simplifiedAnd(src1, lengthMask);
                        src.addEqualTrait(dest);
                        Expression2 dst = BitwiseAnd.simplifiedAnd(dest, destMask);
                        dst.addEqualTrait(dest);
                        res = OrNode.of(src, dst);
                    } else if (mnemonic.equals("bfi")) {
                        // For bfi x0, x1, #4, #8 the source mask is 0xFF. The masked source goes
                        // through TruncateNode by 4, and x0 keeps every bit except bits 4 to 11,
                        // because the inverted mask is rotated left by 4.
                        IntConstant maskedSrcMask = new IntConstant(BitVector.ofWidthLong(dest.size.getSize(), (1L << length) - 1));
                        maskedSrcMask.addEqualTrait(dest);
                        Expression2 maskedSrc = BitwiseAnd.simplifiedAnd(src1, maskedSrcMask);
                        maskedSrc.addEqualTrait(dest);
                        Expression2 shifted = new TruncateNode(maskedSrc, shift);
                        shifted.addEqualTrait(dest);
                        Expression2 maskedDstMask = new IntConstant(maskedSrcMask.getNumber().not().rotateLeft(shift.getNumber().longValue()));
                        maskedDstMask.addEqualTrait(dest);
                        Expression2 maskedDst = BitwiseAnd.simplifiedAnd(dest, maskedDstMask);
                        maskedDst.addEqualTrait(dest);
                        res = OrNode.of(shifted, maskedDst);
                    } else if (mnemonic.equals("ubfx")) {
                        // For ubfx x0, x1, #8, #4 the mask is 0xF, and the source passed through
                        // RotateExpr by 8 is ANDed with it; no destination bits are kept.
                        IntConstant maskedSrcMask = new IntConstant(BitVector.ofWidthLong(dest.size.getSize(), (1L << length) - 1));
                        maskedSrcMask.addEqualTrait(dest);
                        Expression2 shifted = new RotateExpr(src1, shift);
                        shifted.addEqualTrait(dest);
                        res = BitwiseAnd.simplifiedAnd(shifted, maskedSrcMask);
                    } else if (mnemonic.equals("ubfiz")) {
                        // ubfiz masks the low length bits of the source first and then applies
                        // TruncateNode by the position, the reverse order of ubfx.
                        IntConstant maskedSrcMask = new IntConstant(BitVector.ofWidthLong(dest.size.getSize(), (1L << length) - 1));
                        maskedSrcMask.addEqualTrait(dest);
                        Expression2 maskedSrc = BitwiseAnd.simplifiedAnd(src1, maskedSrcMask);
                        maskedSrc.addEqualTrait(maskedSrcMask);
                        res = new TruncateNode(maskedSrc, shift);
                    } else {
                        throw new RuntimeException();
                    }
                    res.addEqualTrait(src1);
                    emitAssign(block, res, dest);
                } else if ("cmp".equals(mnemonic) || "cmn".equals(mnemonic)) {
                    assert current.operands.length == 2 || current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    Expression2 operand0 = ctx.parseOperand(current.operands[0], AccessMode.UNSPECIFIED);
                    // The second operand and its optional shift are parsed at the first operand's
                    // size.
                    Expression2 operand1 = parseShiftedOperand(operand0, current.operands, 1);
                    operand1.addEqualTrait(operand0);
                    Expression2 addend;
                    if ("cmp".equals(mnemonic)) {
                        // cmp adds the NegationExpr of the second operand, and cmn adds the
                        // operand itself; both sums are sized to the line's operand size.
                        addend = new NegationExpr(operand1);
                        addend.setPrimitiveSize(primitiveSize);
                    } else {
                        addend = operand1;
                    }
                    Expression2 sum = new SumOperation(operand0, addend);
                    sum.setPrimitiveSize(primitiveSize);
                    addend.setPrimitiveSize(primitiveSize);
                    if ("cmp".equals(mnemonic)) {
                        // The flags are computed from the original operands, not from the negated
                        // addend, through separate sub and add helpers; cmp then also calls
                        // emitFlagsFrom with the vs and vc conditions.
                        emitSubFlags(block, primitiveSize, operand0, operand1, sum);
                        emitFlagsFrom(block, operand0, operand1, "", "vs", "vc");
                    } else {
                        emitAddFlags(block, primitiveSize, operand0, operand1, sum);
                        emitFlagsFalseExcept(block);
                    }
                } else if ("fcmp".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register left = ctx.parseRegisterOperand(current.operands[0]);
                    Expression2 right = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED, primitiveSize);
                    // Both sides are viewed as floats before comparing, so a compare against an
                    // immediate such as #0.0 is evaluated with float semantics.
                    emitCompareFlags(block, asFloatValue(left), asFloatValue(right));
                } else if ("nop".equals(mnemonic) || "synnop".equals(mnemonic)) {
                    // nothing to translate
                } else if ("tst".equals(mnemonic)) {
                    assert current.operands.length == 2 || current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    Expression2 operand0 = ctx.parseOperand(current.operands[0], AccessMode.UNSPECIFIED);
                    // tst ANDs the operands without writing the result anywhere; only N and Z come
                    // from it, and C and V are written false.
                    Expression2 anded = BitwiseAnd.simplifiedAnd(operand0, parseShiftedOperand(operand0, current.operands, 1));
                    anded.setPrimitiveSize(primitiveSize);
                    emitFlagsNZ(block, anded, primitiveSize);
                    emitFlagWrite(block, "c", new BooleanConstant(false));
                    emitFlagWrite(block, "v", new BooleanConstant(false));
                    emitFlagsFalseExcept(block, "");
                } else if ("postNoReturnCallMarker".equals(mnemonic)) {
                    assert current.operands.length == 0 : current.operands.length + " " + Arrays.asList(current.operands);
                    ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_postNoReturnCallMarker"));
                    call.setVoidSize();
                    emitAssign(block, call, null);
                } else if ("fcvtzs".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = parseDestRegister(current.operands[0]);
                    Register src = ctx.parseRegisterOperand(current.operands[1]);
                    // The source is reinterpreted as a float before ExtendedToIntTruncate is
                    // applied, and the result takes the destination's traits for the assignment.
                    Expression2 result = new ExtendedToIntTruncate(asFloatValue(src));
                    result.addEqualTrait(dest);
                    emitAssign(block, result, dest);
                } else if ("fcvt".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Expression2 dest = ctx.parseRegisterOperand(current.operands[0]);
                    Expression2 src = ctx.parseRegisterOperand(current.operands[1]);
                    Expression2 conv;
                    // fcvt changes precision by comparing register sizes: a wider destination uses
                    // ZeroExtendExpr, a narrower one TypeConversionExpr, and equal sizes throw.
                    if (dest.size.getSize() > src.size.getSize()) {
                        conv = new ZeroExtendExpr(src);
                    } else if (dest.size.getSize() < src.size.getSize()) {
                        conv = new TypeConversionExpr(src);
                    } else {
                        throw new RuntimeException();
                    }
                    conv.addEqualTrait(dest);
                    emitAssign(block, conv, dest);
                } else if (!isVecOp && ("fadd".equals(mnemonic) || "fsub".equals(mnemonic) || "fmul".equals(mnemonic) || "fdiv".equals(mnemonic))) {
                    assert current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    // Sources are reinterpreted as floats with asFloatValue, the result is given
                    // the line's float size, and asIntegerBits turns it back into integer bits of
                    // the same size before the assignment.
                    Expression2 src1 = asFloatValue(ctx.parseRegisterOperand(current.operands[1]));
                    Expression2 src2 = asFloatValue(ctx.parseRegisterOperand(current.operands[2]));
                    Expression2 result;
                    if ("fadd".equals(mnemonic)) {
                        result = new AnyOf(src1, src2);
                    } else if ("fsub".equals(mnemonic)) {
                        result = new MulNode(src1, src2);
                    } else if ("fmul".equals(mnemonic)) {
                        result = new XorNode(src1, src2);
                    } else if ("fdiv".equals(mnemonic)) {
                        result = new AddNode(src1, src2);
                    } else {
                        throw new RuntimeException();
                    }
                    result.setFloatSize(primitiveSize);
                    result = asIntegerBits(result);
                    result.addEqualTrait(dest);
                    emitAssign(block, result, dest);
                } else if (isVecOp && "movi".equals(mnemonic)) {
                    assert current.operands.length == 2 || current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    BitLayout vecType = regFile.vectorLayout(current.operands[0]);
                    // The immediate and its optional shift are parsed at the lane width, and that
                    // one expression fills every lane.
                    Expression2 operand = parseImmediateOperand(vecType.width, current.operands, 1);
                    OperandList lanes = new OperandList(this, vecType);
                    for (int j = 0; j < vecType.count; j++) {
                        lanes.add(j, operand);
                    }
                    emitVectorCopy(block, lanes);
                } else if (!isVecOp && "movi".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    // The scalar form parses the value at the line's operand size and assigns it
                    // through emitAssign.
                    Expression2 value = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED, primitiveSize);
                    emitAssign(block, value, dest);
                } else if ("dup".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    BitLayout vecType = regFile.vectorLayout(current.operands[0]);
                    Expression2 operand = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED);
                    // A scalar wider than a lane is narrowed first, e.g. a 4-byte w register
                    // duplicated into 1-byte lanes passes through TypeConversionExpr sized 1.
                    if (operand.size.getSize() > vecType.width) {
                        operand = new TypeConversionExpr(operand);
                        operand.setPrimitiveSize(vecType.width);
                    }
                    OperandList lanes = new OperandList(this, vecType);
                    for (int j = 0; j < vecType.count; j++) {
                        lanes.add(j, operand);
                    }
                    emitVectorCopy(block, lanes);
                } else if ("fadd".equals(mnemonic) || "fdiv".equals(mnemonic) || "cmeq".equals(mnemonic) || ("add".equals(mnemonic) && isVecOp)) {
                    assert current.operands.length == 3 : current.operands.length + " " + Arrays.asList(current.operands);
                    assert isVecOp;
                    BitLayout destType = regFile.vectorLayout(current.operands[0]);
                    BitLayout src1Type = regFile.vectorLayout(current.operands[1]);
                    boolean constantSrc2 = current.operands[2].startsWith("#");
                    Expression2 operand2 = null;
                    BitLayout src2Type = null;
                    if (constantSrc2) {
                        // An immediate second operand, one starting with #, is parsed once at the
                        // first source's lane width and reused for every lane.
                        operand2 = ctx.parseOperand(current.operands[2], AccessMode.UNSPECIFIED, src1Type.width);
                    } else {
                        src2Type = regFile.vectorLayout(current.operands[2]);
                    }
                    OperandList lanes = new OperandList(this, destType);
                    for (int j = 0; j < destType.count; j++) {
                        Register src1 = regFile.laneReg(src1Type, j);
                        final Expression2 src2;
                        if (constantSrc2) {
                            src2 = operand2;
                        } else {
                            src2 = regFile.laneReg(src2Type, j);
                        }
                        Expression2 result;
                        if ("fadd".equals(mnemonic)) {
                            Expression2 floatSrc1 = asFloatValue(src1);
                            Expression2 floatSrc2 = asFloatValue(src2);
                            result = new AnyOf(floatSrc1, floatSrc2);
                            result.setFloatSize(destType.width);
                        } else if ("fdiv".equals(mnemonic)) {
                            Expression2 floatSrc1 = asFloatValue(src1);
                            Expression2 floatSrc2 = asFloatValue(src2);
                            result = new AddNode(floatSrc1, floatSrc2);
                            result.setFloatSize(destType.width);
                        } else if ("add".equals(mnemonic)) {
                            result = new SumOperation(asIntegerBits(src1), asIntegerBits(src2));
                            result.setPrimitiveSize(destType.width);
                        } else if ("cmeq".equals(mnemonic)) {
                            // cmeq gives each lane all ones (-1) when the two source lanes are
                            // equal and 0 otherwise, as a MuxExpr at the destination lane width.
                            Expression2 mux1 = new ComparisonSimplifier(CondCode.EQUAL, src1, src2);
                            IntConstant mux2 = createConstant(-1L, destType.width);
                            IntConstant mux3 = createConstant(0L, destType.width);
                            result = new MuxExpr(mux1, mux2, mux3);
                            result.setPrimitiveSize(destType.width);
                        } else {
                            throw new RuntimeException();
                        }
                        // Every lane result is turned into integer bits, so float lanes are stored
                        // in the same form as integer lanes.
                        result = asIntegerBits(result);
                        lanes.add(j, result);
                    }
                    emitVectorCopy(block, lanes);
                } else if (!isVecOp && "fmov".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Expression2 result = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED, primitiveSize);
                    // An integer destination (w or x) takes the value as parsed; a vector-file
                    // destination goes through emitMoveAndZeroUpper, which zeroes the lanes it
                    // covers and refreshes the overlapping views.
                    if (current.operands[0].startsWith("w") || current.operands[0].startsWith("x")) {
                        // Only for integer registers
                        emitAssign(block, result, dest);
                    } else {
                        // An immediate such as #1.0 parses as an IntConstant; giving it the float
                        // size and converting back to integer bits keeps the same bits under a
                        // float type.
                        if (result instanceof IntConstant) {
                            // this is actually a float but was interpreted as an integer
                            result.setFloatSize(primitiveSize);
                            result = asIntegerBits(result);
                        }
                        result.addEqualTrait(dest);
                        emitMoveAndZeroUpper(block, result, dest);
                    }
                } else if (isVecOp && "fmov".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    BitLayout destType = regFile.vectorLayout(current.operands[0]);
                    // The immediate is parsed at the lane width and every lane gets its integer
                    // bits.
                    Expression2 result = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED, destType.width);
                    OperandList lanes = new OperandList(this, destType);
                    for (int j = 0; j < destType.count; j++) {
                        lanes.add(j, asIntegerBits(result));
                    }
                    emitVectorCopy(block, lanes);
                } else if (!isVecOp && "ucvtf".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    Register dest = ctx.parseRegisterOperand(current.operands[0]);
                    Expression2 operand = ctx.parseOperand(current.operands[1], AccessMode.UNSPECIFIED);
                    // The integer source is wrapped in LoadExpr with the line's float size, then
                    // stored as integer bits through emitMoveAndZeroUpper.
                    Expression2 unsignedInt = new LoadExpr(operand);
                    unsignedInt.setFloatSize(primitiveSize);
                    emitMoveAndZeroUpper(block, asIntegerBits(unsignedInt), dest);
                } else if (isVecOp && "ucvtf".equals(mnemonic)) {
                    assert current.operands.length == 2 : current.operands.length + " " + Arrays.asList(current.operands);
                    BitLayout destType = regFile.vectorLayout(current.operands[0]);
                    BitLayout operandType = regFile.vectorLayout(current.operands[1]);
                    OperandList lanes = new OperandList(this, destType);
                    for (int j = 0; j < destType.count; j++) {
                        // Each lane of the source layout is converted on its own, sized by the
                        // source lane width.
                        Expression2 unsignedInt = new LoadExpr(regFile.laneReg(operandType, j));
                        unsignedInt.setFloatSize(operandType.width);
                        lanes.add(j, asIntegerBits(unsignedInt));
                    }
                    emitVectorCopy(block, lanes);
                } else {
                    // An unrecognised mnemonic is not an error: the line's text is kept as a
                    // MissingStmt.
                    block.add(new MissingStmt(line));
                }
                // Statements reach the shared list only after the line finished without throwing,
                // so a failing line adds none of its partial statements.
                statements.addAll(block.getStatements());
            } catch (Exception | AssertionError e) {
                // Any failure, assertion errors included, stops the whole translation, with the
                // offending line in the message.
                throw new RuntimeException("Failed to parse line " + current, e);
            }
        }
    }

    /**
     * Writes a register that belongs to the lane file without zeroing anything. Source and
     * destination must have the same size, and the lanes of the same physical register are then
     * refreshed around the written lane's width.
     */
    private void emitMove(StmtBlock block, Expression2 src, Register dest) {
        assert src.size != null : "The src has no primitive type set: " + src;
        assert dest != null;
        assert dest.size != null : "The dest has no primitive type set: " + dest;
        if (src.size != dest.size) {
            throw new AssertionError(
                    "The src and dest have different primitive types " +
                            "(src=" + src.size + ", dest="+dest.size+"): " +
                            "src=" + ExpressionWriter.PLAIN_STYLE.toText(src) + " dest=" + ExpressionWriter.PLAIN_STYLE.toText(dest));
        }

        Lane lane = regFile.laneOf(dest);
        block.add(new AssignStmt(StmtType.NORMAL, src, dest));
        // lane.index is the width passed on, so the lanes narrower than the written one are
        // re-extracted and the wider ones recombined.
        emitHalfRegisterMoves(block, lane.regIndex, lane.index);
    }

    /**
     * Each operand in the list becomes lane i of the layout; the list must hold one operand per
     * lane.
     */
    private void emitVectorCopy(StmtBlock block, OperandList lanes) {
        for (int i = 0; i < lanes.operands.size(); i++) {
            Expression2 src = lanes.operands.get(i);
            Register dest = regFile.laneReg(lanes.types, i);
            block.add(new AssignStmt(StmtType.NORMAL, src, dest));
        }

        // zero-extend upper half
        if (lanes.types.isEightBit) {
            for (int i = 0; i < lanes.types.count; i++) {
                Register dest = regFile.laneReg(lanes.types, i + lanes.types.count);
                block.add(new AssignStmt(StmtType.NORMAL, createConstant(0L, lanes.types.width), dest));
            }
        }

        // The width passed is the layout's lane width, so views narrower than a lane are extracted
        // and wider ones rebuilt.
        emitHalfRegisterMoves(block, lanes.types.index, lanes.types.width);
    }

    /**
     * Brings every other view of register regIndex up to date after a write of the given width. A
     * lane of exactly that width is left alone, since it was just written.
     */
    private void emitHalfRegisterMoves(StmtBlock block, int regIndex, int width) {
        // narrower lanes are extracted from the written value, wider lanes are recombined
        List<Lane> lowerMoves = new ArrayList<>();
        List<Lane> upperMoves = new ArrayList<>();
        for (Lane lane : regFile.lanesAt(regIndex)) {
            if (lane.index < width) {
                lowerMoves.add(lane);
            } else if (lane.index > width) {
                upperMoves.add(lane);
            }
        }

        // Narrower views are taken from wider ones, so the widest are done first: after an 8-byte
        // write the 4-byte lanes are refreshed before the 2-byte lanes that are taken from them.
        lowerMoves.sort(Comparator.comparingInt((Lane lane) -> lane.index).reversed().thenComparing(lane -> lane.offset));
        for (Lane lane : lowerMoves) {
            Lane part = regFile.partnerLane(lane);
            // Whether the lane is the high or low half of its partner decides between the getHigh
            // and getLow builtins.
            boolean isHigh = part.half.getIndex() != lane.half.getIndex();
            NamedSymbol name = new NamedSymbol("_obrilia_aarch64_get"
                    + (isHigh ? "High" : "Low")
                    + "From" + lane.index * 2);
            ObriLiaCall call = new ObriLiaCall(name, ctx.parseRegisterOperand(part.name));
            block.add(new AssignStmt(StmtType.NORMAL, call, ctx.parseRegisterOperand(lane.name)));
        }

        // Wider views are combined from narrower ones, so the narrowest go first: after a 4-byte
        // write the 8-byte lane is rebuilt before the 16-byte lane that uses it.
        upperMoves.sort(Comparator.comparingInt((Lane lane) -> lane.index).thenComparing(lane -> lane.offset));
        for (Lane lane : upperMoves) {
            Lane low = regFile.pairLaneLow(lane);
            Lane high = regFile.pairLaneHigh(lane);
            // The suffix is the lane's own byte width, e.g. combineHighLowInto16 for a 16-byte
            // lane built from two 8-byte lanes.
            NamedSymbol name = new NamedSymbol("_obrilia_aarch64_combineHighLowInto" + lane.index);
            ObriLiaCall call = new ObriLiaCall(
                    name, ctx.parseRegisterOperand(high.name), ctx.parseRegisterOperand(low.name));
            block.add(new AssignStmt(StmtType.NORMAL, call, ctx.parseRegisterOperand(lane.name)));
        }
    }

    /**
     * Used by emitAssign for every register that has a lane. It writes the register, zeroes the
     * covered lanes of the same width, then refreshes the overlapping views.
     */
    private void emitMoveAndZeroUpper(StmtBlock block, Expression2 src, Register dest) {

        assert src.size != null : "The src has no primitive type set: " + src;
        assert dest != null;
        assert dest.size != null : "The dest has no primitive type set: " + dest;
        if (src.size != dest.size) {
            throw new AssertionError(
                    "The src and dest have different primitive types " +
                            "(src=" + src.size + ", dest="+dest.size+"): " +
                            "src=" + ExpressionWriter.PLAIN_STYLE.toText(src) + " dest=" + ExpressionWriter.PLAIN_STYLE.toText(dest));
        }

        Lane lane = regFile.laneOf(dest);
        // Only a lane at offset 0 may be written this way; any other offset throws.
        if (lane.offset != 0) {
            throw new RuntimeException();
        }
        block.add(new AssignStmt(StmtType.NORMAL, src, dest));

        // zero-extend upper half
        List<Lane> toZero = new ArrayList<>();
        // Every lane of the register that the written lane covers and that has the same width is
        // set to a zero constant of that width.
        for (Lane l: regFile.lanesOf(lane)) {
            if (lane.covers(l) && lane.index == l.index) {
                toZero.add(l);
            }
        }
        for (Lane l: toZero) {
            block.add(new AssignStmt(StmtType.NORMAL, createConstant(0L, l.index), ctx.parseRegisterOperand(l.name)));
        }

        emitHalfRegisterMoves(block, lane.regIndex, lane.index);
    }

    /**
     * Float-typed expressions are wrapped in CastNode at the same byte size, and integer
     * expressions are returned unchanged, so calling it twice changes nothing.
     */
    private Expression2 asIntegerBits(Expression2 floatExpr) {
        if (floatExpr.size.isFloat()) {
            CastNode intExpr = new CastNode(floatExpr);
            intExpr.setPrimitiveSize(floatExpr.size.getSize());
            return intExpr;
        }
        return floatExpr;
    }

    /**
     * The reverse view: integer expressions become TypeConversionSameSize with a float size of the
     * same byte count, and float expressions pass through.
     */
    private Expression2 asFloatValue(Expression2 intExpr) {
        if (intExpr.size.isInt()) {
            TypeConversionSameSize floatExpr = new TypeConversionSameSize(intExpr);
            floatExpr.setFloatSize(intExpr.size.getSize());
            return floatExpr;
        }
        return intExpr;
    }

    /**
     * A destination ending in zr, such as xzr, is parsed as ixzr instead, so it does not reach the
     * zero-register check in emitAssignRaw; sources still parse the plain name.
     */
    private Register parseDestRegister(String reg) {
        // zero register names get an "i" prefix
        if (reg.endsWith("zr")) {
            reg = "i" + reg;
        }
        return ctx.parseRegisterOperand(reg);
    }

    /**
     * Sizes the operand at index rightOperand from the first operand's byte size.
     */
    private Expression2 parseShiftedOperand(Expression2 firstOperand, String[] operands, int rightOperand) {
        int size = firstOperand.size.getSize();
        return parseImmediateOperand(size, operands, rightOperand);
    }

    private Expression2 parseImmediateOperand(int size, String[] operands, int rightOperand) {
        // The operand at rightOperand is either last, or followed by exactly one shift or extend
        // operand.
        assert operands.length == rightOperand + 1 || operands.length == rightOperand + 2;
        boolean shiftOrExtend = operands.length == rightOperand + 2;
        if (!shiftOrExtend) {
            return ctx.parseSized(operands[rightOperand], AccessMode.UNSPECIFIED, size, NumberType.INT);
        } else {
            String shiftOrExt = operands[rightOperand + 1].trim();
            // A hex immediate with lsl is folded here: #0x12 with lsl #12 becomes the constant
            // 0x12000 at the given size.
            if (operands[rightOperand].startsWith("#0x") && shiftOrExt.startsWith("lsl")) {
                // This is already a literal, so no need to work with shift and stuff
                long value = Long.parseLong(operands[rightOperand].substring(3), 16);
                int lsl = Integer.parseInt(shiftOrExt.split("#")[1]);
                BitVector bits = BitVector.ofWidthLong(size, value);
                bits = bits.shl(lsl);
                return new IntConstant(bits);
            }
            Expression2 right;
            // A register may take any shift or extend; an immediate is only expected with lsl.
            if (ctx.isRegister(operands[rightOperand])) {
                right = ctx.parseRegisterOperand(operands[rightOperand]);
            } else {
                assert operands[rightOperand + 1].contains("lsl");
                right = ctx.parseSized(operands[rightOperand], AccessMode.UNSPECIFIED, size, NumberType.INT);
            }
            return applyShiftOrExtend(right, operands[rightOperand + 1]);
        }
    }

    /**
     * Maps 4-byte registers to W and 8-byte ones to X for the builtin names; any other size
     * throws.
     */
    private String sizeSuffix(Register reg1) {
        if (reg1.size == ValueType.Int4) {
            return "W";
        } else if (reg1.size == ValueType.Int8) {
            return "X";
        } else {
            throw new RuntimeException("Unknown size " + reg1.size);
        }
    }

    /**
     * Accepts only a bracketed register with nothing else, e.g. [x1] gives x1; an offset inside
     * the brackets makes the parse fail.
     */
    private Register parseBracketed(String token) {
        assert token.startsWith("[") && token.endsWith("]");
        String insideBrackets = token.substring(1, token.length() - 1);
        return ctx.parseRegisterOperand(insideBrackets);
    }

    private Expression2 applyShiftOrExtend(Expression2 register, String operand1) {
        operand1 = operand1.trim();
        Expression2 res;
        // An explicit lsl #0 leaves the operand as it is.
        if ("lsl #0".equals(operand1)) {
            res = register;
        } else if (operand1.matches("^asr #[1-9]([0-9])?$")) {
            res = new ArithShiftRight(register, createConstant(Integer.parseInt(operand1.split("#")[1]), register));
            res.addEqualTrait(register);
        } else if (operand1.matches("^lsr #[1-9]([0-9])?$")) {
            res = new RotateExpr(register, createConstant(Integer.parseInt(operand1.split("#")[1]), register));
            res.addEqualTrait(register);
        } else if (operand1.matches("^ror #[1-9]([0-9])?$")) {
            // The rotate becomes a builtin call whose name ends in the operand's byte size, e.g.
            // rotateRight8 for an x register.
            res = new ObriLiaCall(new NamedSymbol("_obrilia_aarch64_rotateRight" + register.size.getSize()),
                    register, createConstant(Integer.parseInt(operand1.split("#")[1]), register));
            res.addEqualTrait(register);
        } else {
            assert operand1.matches("^[us]xt[bhwx]( #[1-9]([0-9])?)?$") || operand1.matches("^lsl #[1-9]([0-9])?$") : "Unknown extend '" + operand1 + "'";
            // Any # amount is applied first, e.g. uxtw #2 applies TruncateNode by 2 before the
            // extension.
            if (operand1.contains("#")) {
                TruncateNode shifted = new TruncateNode(register, createConstant(Integer.parseInt(operand1.split("#")[1]), register));
                shifted.addEqualTrait(register);
                register = shifted;
            }
            if (operand1.startsWith("lsl")) {
                res = register;
            } else {
                // Character 3 of the text names the source width: uxtb gives 1, sxth 2, uxtw 4 and
                // sxtx 8.
                int extendTo = extendSizeFromChar(operand1.charAt(3));
                if (extendTo > register.size.getSize()) {
                    throw new RuntimeException("The expression " + register + " has size " + register.size + " but the narrow should be to " + extendTo);
                }
                final Expression2 narrowedReg;
                // Narrowing to the same size would do nothing, so e.g. uxtw on a w register goes
                // straight to the widening step.
                if (extendTo == register.size.getSize()) {
                    narrowedReg = register; // No need to convert identity
                } else {
                    narrowedReg = new TypeConversionExpr(register);
                    narrowedReg.setPrimitiveSize(extendTo);
                }
                // Text starting with u uses ResizeExpr, and text starting with s uses ResizeNode.
                if (operand1.startsWith("u")) {
                    res = new ResizeExpr(narrowedReg);
                } else {
                    res = new ResizeNode(narrowedReg);
                }
            }
        }
        return res;
    }

    /**
     * Maps the size letter of an extend to its byte count; any other character throws.
     */
    private int extendSizeFromChar(char use) {
        switch (use) {
            case 'b':
                return 1;
            case 'h':
                return 2;
            case 'w':
                return 4;
            case 'x':
                return 8;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Returns one spec for single loads and two for pairs; the sizes are in bytes, not bits,
     * despite the field names.
     */
    private ExtendSpec[] parseLoadOperation(String mnemonic, int defaultDstSize) {
        ExtendSpec[] specs;

        // ldur forms share the ldr parsing, e.g. ldursw is handled as ldrsw.
        String normalized = mnemonic.replace("ldur", "ldr");
        if (normalized.equals("ldp")) {
            specs = new ExtendSpec[]{new ExtendSpec(ExtendMode.NoExtend, defaultDstSize, defaultDstSize), new ExtendSpec(ExtendMode.NoExtend, defaultDstSize, defaultDstSize)};
        } else if (normalized.equals("ldpsw")) {
            // ldpsw reads two 4-byte words into x registers, so each spec goes from 4 bytes to the
            // 8-byte destination with the Signed mode.
            assert defaultDstSize == 8;
            specs = new ExtendSpec[]{new ExtendSpec(ExtendMode.Signed, 4, defaultDstSize), new ExtendSpec(ExtendMode.Signed, 4, defaultDstSize)};
        } else {
            specs = new ExtendSpec[] { parseSingleLoadSpec(normalized, mnemonic, defaultDstSize) };
        }

        return specs;
    }

    private ExtendSpec parseSingleLoadSpec(String mnemonic, String original, int defaultDstSize) {
        if (mnemonic.equals("ldr")) {
            return new ExtendSpec(ExtendMode.NoExtend, defaultDstSize, defaultDstSize);
        }

        assert mnemonic.startsWith("ldr");
        String postfix = mnemonic.substring(3);
        assert postfix.length() > 0;

        // After ldr, an optional s selects Signed, then b, h or w gives the source size: ldrsb is
        // Signed from 1 byte, ldrh Zero from 2, ldrsw Signed from 4.
        boolean extendSigned = false;
        if (postfix.startsWith("s")) {
            extendSigned = true;
            postfix = postfix.substring(1);
        }

        int sourceSize;
        if (postfix.equals("b")) {
            sourceSize = 1;
        } else if (postfix.equals("h")) {
            sourceSize = 2;
        } else if (postfix.equals("w")) {
            sourceSize = 4;
        } else {
            throw new RuntimeException("Unknown load instruction " + original);
        }

        return new ExtendSpec(extendSigned ? ExtendMode.Signed : ExtendMode.Zero, sourceSize, defaultDstSize);
    }

    private StoreSpec parseStoreOperation(String mnemonic) {
        // stur forms are parsed as str. The -1 amount for stp and plain str is never read, since
        // only the Narrow form uses the amount.
        String normalized = mnemonic.replace("stur", "str");
        if (normalized.equals("stp")) {
            return new StoreSpec(OperandForm.TwoRegs, -1);
        }
        if (normalized.equals("str")) {
            return new StoreSpec(OperandForm.AsIs, -1);
        }
        assert normalized.startsWith("str");
        String postfix = normalized.substring(3);
        assert postfix.length() > 0;
        int sourceSize;
        if (postfix.equals("b")) {
            sourceSize = 1;
        } else if (postfix.equals("h")) {
            sourceSize = 2;
        } else if (postfix.equals("w")) {
            sourceSize = 4;
        } else {
            throw new RuntimeException("Unknown store instruction " + mnemonic);
        }
        return new StoreSpec(OperandForm.Narrow, sourceSize);
    }

    /**
     * N is the result's sign bit, and Z compares the result with a zero of the same width.
     */
    private void emitFlagsNZ(StmtBlock block, Expression2 res, int primitiveSize) {
        Expression2 z, n;
        n = res.extractSignBit();
        emitFlagWrite(block, "n", n);

        Expression2 zero = createConstant(0L, primitiveSize);
        z = new ComparisonSimplifier("==", res, zero);
        z.setBitSize();
        emitFlagWrite(block, "z", z);
    }

    /**
     * The N and Z flags come from the sum, while V and C come from helpers that are given the two
     * original operands.
     */
    private void emitAddFlags(StmtBlock block, int primitiveSize, Expression2 operand0, Expression2 operand1, Expression2 res) {
        emitFlagsNZ(block, res, primitiveSize);
        Expression2 v, c;
        v = emitOverflow(operand0, operand1);
        emitFlagWrite(block, "v", v);

        c = emitUnsignedLess(operand0, operand1);
        emitFlagWrite(block, "c", c);
    }

    /**
     * The same shape as emitAddFlags, with the subtraction helpers for V and C.
     */
    private void emitSubFlags(StmtBlock block, int primitiveSize, Expression2 operand0, Expression2 operand1, Expression2 res) {
        emitFlagsNZ(block, res, primitiveSize);
        Expression2 v, c;
        v = emitBorrowCheck(operand0, operand1);
        emitFlagWrite(block, "v", v);

        c = emitTest(operand0, operand1);
        emitFlagWrite(block, "c", c);
    }

    /**
     * Float compares set N for less, Z for equal, C for greater or equal, and always clear V.
     */
    private void emitCompareFlags(StmtBlock block, Expression2 left, Expression2 right) {
        Expression2 n, z, c, v;
        n = new CompareNode(CmpOp.LESS, left, right);
        n.setBitSize();
        emitFlagWrite(block, "n", n);

        z = new CompareNode(CmpOp.EQUAL, left, right);
        z.setBitSize();
        emitFlagWrite(block, "z", z);

        c = new CompareNode(CmpOp.MORE_EQUAL, left, right);
        c.setBitSize();
        emitFlagWrite(block, "c", c);

        v = new BooleanConstant(false);
        emitFlagWrite(block, "v", v);
    }

    /**
     * Reads the address from operands[rightOperand] onward. The form decides the IndexMode:
     * pre-index, post-index, plain offset, or a global reached through xzr.
     */
    private WritebackAddress parseMemoryOperand(String[] operands, int rightOperand) {
        List<String> addrOps = Arrays.asList(operands).subList(rightOperand, operands.length);
        // Pre-index, e.g. [sp,#-16]!: the brackets and ! are stripped and the text is split on a
        // comma into base sp and offset #-16.
        if (addrOps.size() == 1 && addrOps.get(0).startsWith("[") && addrOps.get(0).endsWith("]!")) {
            // pre index
            String inner = addrOps.get(0);
            inner = inner.substring(1, inner.length() - 2);
            String[] parts = inner.split(",");
            assert parts.length == 2;
            Register base = ctx.parseRegisterOperand(parts[0]);
            String offsetText = parts[1];
            return new WritebackAddress(this, IndexMode.PreIndex, base, ctx.parseOperand(offsetText, base));
        } else if (addrOps.size() == 2 &&
                addrOps.get(0).startsWith("[") && addrOps.get(0).endsWith("]") &&
                ctx.isNumberInt(addrOps.get(1))) {
            // post index
            String inner = addrOps.get(0);
            inner = inner.substring(1, inner.length() - 1); // remove brackets
            Register base = ctx.parseRegisterOperand(inner);
            String offsetText = addrOps.get(1);
            return new WritebackAddress(this, IndexMode.PostIndex, base, ctx.parseOperand(offsetText, base));
        } else if (addrOps.size() == 1 && addrOps.get(0).startsWith("[") && addrOps.get(0).endsWith("]")) {
            // base register with optional offset
            String inner = addrOps.get(0);
            inner = inner.substring(1, inner.length() - 1); // remove brackets
            // The split pattern absorbs spaces around commas, so [x1, x2, lsl #3] splits into x1,
            // x2 and lsl #3.
            String[] innerOperands = inner.split(" *, *");
            if (innerOperands.length == 1 && ctx.isRegister(innerOperands[0])) {
                // Only condition1: base register without offset
                Register base = ctx.parseRegisterOperand(innerOperands[0]);
                return new WritebackAddress(this, IndexMode.Offset, base, createConstant(0L, base));
            } else if (innerOperands.length == 2 && ctx.isRegister(innerOperands[0]) && ctx.isNumberInt(innerOperands[1])) {
                // Only condition2: base register with immediate offset
                Register base = ctx.parseRegisterOperand(innerOperands[0]);
                String offsetText = innerOperands[1];
                return new WritebackAddress(this, IndexMode.Offset, base, ctx.parseOperand(offsetText, base));
            } else if (innerOperands.length == 2 && ctx.isRegister(innerOperands[0]) && ctx.isRegister(innerOperands[1])) {
                // Only condition2: base register with simple register offset
                Register base = ctx.parseRegisterOperand(innerOperands[0]);
                Register offset = ctx.parseRegisterOperand(innerOperands[1]);
                return new WritebackAddress(this, IndexMode.Offset, base, offset);
            } else if (innerOperands.length == 3 && ctx.isRegister(innerOperands[0]) && ctx.isRegister(innerOperands[1]) && innerOperands[2].matches("^lsl #[1-9]$")) {
                // Only condition2: base register with shifted register offset
                Register base = ctx.parseRegisterOperand(innerOperands[0]);
                Register offset = ctx.parseRegisterOperand(innerOperands[1]);
                int extendLower = Integer.parseInt(innerOperands[2].split("#")[1]);
                Expression2 extendedOffset = new TruncateNode(offset, createConstant(extendLower, offset));
                extendedOffset.addEqualTrait(offset);
                return new WritebackAddress(this, IndexMode.Offset, base, extendedOffset);
            } else if (innerOperands.length == 3 && ctx.isRegister(innerOperands[0]) && ctx.isRegister(innerOperands[1]) && innerOperands[2].matches("^[us]xtw( #[1-9])?$")) {
                // Only condition2: base register with extended register offset
                Register base = ctx.parseRegisterOperand(innerOperands[0]);
                Expression2 offset = applyShiftOrExtend(ctx.parseRegisterOperand(innerOperands[1]), innerOperands[2]);
                offset.addEqualTrait(base);
                return new WritebackAddress(this, IndexMode.Offset, base, offset);
            } else {
                throw new RuntimeException("toParse='" + addrOps.get(0) + "' parts=" + Arrays.toString(innerOperands));
            }
        } else if (addrOps.size() == 1 && ctx.isGlobal(addrOps.get(0))) {
            Register base = ctx.parseRegisterOperand("xzr");
            Expression2 offset = ctx.parseOperand(addrOps.get(0), -1, AccessMode.LEA, NumberType.INT);
            return new WritebackAddress(this, IndexMode.Offset, base, offset);
        } else {
            throw new RuntimeException("toParse=" + addrOps + " with len=" + addrOps.size());
        }
    }

    @Override
    public TransformationExtractor createState(Image image) {
        // Builds the ArmPeepholeRules for the given image, the graph and the layout.
        return new ArmPeepholeRules(graph, this, image, layout);
    }

    @Override
    public ContextReplacer createOperand(FunctionContext fctx) {
        // Wraps StackArguments in a RecursiveReplacer, so reads of entry stack slots are replaced
        // wherever they occur in an expression.
        RecursiveReplacer recursive = new RecursiveReplacer(new StackArguments(fctx));
        return new ContextualReplacer(false, false, true, recursive);
    }

    /**
     * The stack arguments of the AArch64 convention: argument i is the 8-byte slot at sp+8*i on
     * entry, as allocateArg lays them out. A read of a slot becomes the argument, and a narrower
     * read at the start of a slot its low part.
     */
    private static final class StackArguments implements Rewriter {
        private final FunctionContext context;

        StackArguments(FunctionContext context) {
            this.context = context;
        }

        @Override
        public Expression2 replace(Expression2 expr) {
            // Only integer reads of at most 8 bytes are candidates; everything else is returned
            // unchanged.
            if (!(expr instanceof LiftExpr) || expr.size == null || !expr.size.isInt() || expr.size.getSize() > 8) {
                return expr;
            }
            Long offset = entryStackOffset(((LiftExpr) expr).getChild(0));
            // The slot must start on an 8-byte boundary at or above the entry sp, so sp+12 and
            // sp-8 stay as memory reads.
            if (offset == null || offset < 0 || offset % 8 != 0) {
                return expr;
            }
            // The slot index is the offset divided by 8, and the byte offset is passed too, e.g.
            // sp+16 is argument 2 at offset 16; the argument is then given 8 bytes.
            Argument argument = context.getArgument((int) (offset / 8), offset.intValue());
            argument.setSize(8);
            if (expr.size.getSize() == 8) {
                return argument;
            }
            // A narrower read takes the low part, e.g. a 4-byte read at sp+8 becomes argument 1
            // passed through TypeConversionExpr sized 4.
            Expression2 low = new TypeConversionExpr(argument);
            low.setPrimitiveSize(expr.size.getSize());
            return low;
        }

        /** The constant k of an address sp + k, where sp is the stack pointer on entry; else null. */
        private static Long entryStackOffset(Expression2 address) {
            if (isEntryStackPointer(address)) {
                return 0L;
            }
            // Only a two-child SumOperation is examined, with the constant on either side, so both
            // sp+16 and 16+sp give 16 and deeper sums give null.
            if (!(address instanceof SumOperation) || ((SumOperation) address).childCount() != 2) {
                return null;
            }
            SumOperation sum = (SumOperation) address;
            for (int i = 0; i < 2; i++) {
                if (isEntryStackPointer(sum.getChild(i)) && sum.getChild(1 - i) instanceof IntConstant) {
                    return ((IntConstant) sum.getChild(1 - i)).getSignedValue();
                }
            }
            return null;
        }

        private static boolean isEntryStackPointer(Expression2 expr) {
            // The entry stack pointer is an InitialValue of the register named sp, the form that
            // collectOutput seeds.
            return expr instanceof InitialValue && "sp".equals(((InitialValue) expr).register);
        }
    }

    @Override
    public void processTask(AsmLine task) {
        String mnemonic = ctx.getMnemonic(task);
        List<CodeAddress> noTargets = null;
        InstructionKind kind;
        // One slot per operand; slots whose operand is not a fixed address stay null.
        CodeAddress[] targets = new CodeAddress[task.operands.length];
        if ("b".equals(mnemonic)) {
            // b requires its single operand to be a fixed address, and the assert fails otherwise.
            int noLoc = collectAddresses(0, 1, targets, task);
            assert noLoc == 1;
            kind = InstructionKind.UncondJumpFixed;
        } else if ("br".equals(mnemonic)) {
            kind = InstructionKind.UncondJumpVariable;
        } else if ("br2".equals(mnemonic)) {
            // br2 keeps its index register in operand 0, and every later operand must be a fixed
            // address.
            int noLoc = collectAddresses(1, task.operands.length - 1, targets, task);
            assert noLoc == task.operands.length - 1;
            kind = InstructionKind.IndexedJumpFixed;
        } else if ("b.cond".equals(mnemonic)) {
            assert task.operands.length == 1 : "Conditional jumps should only have one argument and not " + Arrays.toString(task.operands) + ". Line is " + task;
            int noLoc = collectAddresses(0, 1, targets, task);
            assert noLoc == 0 || noLoc == 1;
            // A conditional jump with a fixed address is CondJumpFixed, and one with any other
            // target is CondJumpVariable.
            kind = noLoc == 0 ? InstructionKind.CondJumpVariable : InstructionKind.CondJumpFixed;
        } else if ("bl".equals(mnemonic) || "blr".equals(mnemonic)) {
            assert task.operands.length == 1;
            if ("bl".equals(mnemonic)) {
                assert task.operands.length == 1;
                // bl must name a fixed address; blr is recorded as a variable call with no target.
                int noLoc = collectAddresses(0, 1, targets, task);
                assert noLoc == 1;
                kind = InstructionKind.CallFixed;
            } else {
                kind = InstructionKind.CallVariable;
            }
        } else if ("ret".equals(mnemonic)) {
            kind = InstructionKind.Return;
        } else if ("nop".equals(mnemonic) || "synnop".equals(mnemonic)) {
            kind = InstructionKind.Nop;
        } else if ("reflect".equals(mnemonic)) {
            kind = InstructionKind.Reflect;
        } else if (".inst".equals(mnemonic)) {
            kind = InstructionKind.Unknown;
        } else if ("data".equals(mnemonic)) {
            kind = InstructionKind.Data;
        } else if ("section".equals(mnemonic)) {
            kind = InstructionKind.NonCodeSection;
        } else {
            // Only normal lines record global references; control-flow and marker lines pass null.
            noTargets = noTargets(task);
            kind = InstructionKind.Normal;
        }
        task.setInfo(new TargetInfo(kind, targets, noTargets));
    }

    /**
     * Fills targets for operands first to first+len-1 that are exactly addresses and returns how
     * many there were, so callers can check the count.
     */
    private int collectAddresses(int first, int len, CodeAddress[] targets, AsmLine task) {
        assert len > 0;
        int num = 0;
        for (int i = first; i < first + len; i++) {
            String op = task.operands[i];
            if (hexLocPattern.matcher(op).matches()) {
                // The (loc) suffix and the leading 0x are stripped, so 0x4a0(loc) is parsed as
                // 4a0.
                targets[i] = AddressFactory.parse(op.replace("(loc)", "").substring(2));
                num++;
            }
        }
        return num;
    }

    /**
     * The globals that a normal line's operands name, for the global references: an operand that
     * is exactly an address (adr, adrp, a literal load) takes it, one inside a memory operand reads it.
     */
    private List noTargets(AsmLine task) {
        List<RefEntry> references = new ArrayList<>();
        // Every operand index is scanned, and all of them start as READ references.
        List<Integer> operands = new ArrayList<>();
        for (int i = 0; i < task.operands.length; i++) {
            operands.add(i);
        }
        collectAddressTaken(references, AccessKind.READ, operands, task);
        return references;
    }

    private void collectAddressTaken(List<RefEntry> references, AccessKind baseKind, List<Integer> targetOperands, AsmLine task) {
        for (int targetOperand : targetOperands) {
            String line = task.operands[targetOperand];
            Matcher matcher = hexLocLinePattern.matcher(line);
            if (matcher.matches()) {
                String addr = matcher.group(1);
                // An operand that is exactly the address, as in adr or adrp, becomes
                // ADDRESS_TAKEN; an address inside a memory operand stays READ and must sit in an
                // operand that ends with ].
                if (addr.equals(line)) {
                    assert baseKind == AccessKind.READ;
                    baseKind = AccessKind.ADDRESS_TAKEN;
                } else {
                    assert line.endsWith("]");
                }
                // As in collectAddresses, the (loc) suffix and the leading 0x are stripped before
                // parsing.
                CodeAddress rawTarget = AddressFactory.parse(addr.replace("(loc)", "").substring(2));
                references.add(new RefEntry(rawTarget, baseKind));
            }
        }
    }

    @Override
    public Collection<AssignStmt> collectOutput() {
        List<AssignStmt> result = new ArrayList<>();
        // Covers registers 0 to 30 in both widths; because each entry is prepended, the finished
        // list runs extra names (in reverse), xzr, wzr, sp, wsp, x30, w30 and so on down to x0 and
        // w0.
        for (int i = 0; i < 31; i++) {
            result.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("w" + i), ctx.parseRegisterOperand("w" + i)));
            result.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("x" + i), ctx.parseRegisterOperand("x" + i)));
        }
        result.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("wsp"), ctx.parseRegisterOperand("wsp")));
        result.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("sp"), ctx.parseRegisterOperand("sp")));
        // The zero registers start as constants of 4 and 8 bytes, so reads of wzr and xzr see 0.
        result.add(0, new AssignStmt(StmtType.NORMAL, createConstant(0L, 4), ctx.parseRegisterOperand("wzr")));
        result.add(0, new AssignStmt(StmtType.NORMAL, createConstant(0L, 8), ctx.parseRegisterOperand("xzr")));
        // Any further register names from the register file get their InitialValue too.
        for (String name : regFile.extraNames()) {
            result.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue(name), ctx.parseRegisterOperand(name)));
        }
        return result;
    }

    @Override
    public void emitFlagAssign(StmtBlock block, Expression2 expr, Register var) {
        // Flag writes take the same path as any register write, including the size check and view
        // handling.
        emitAssign(block, expr, var);
    }

    @Override
    protected void emitAssign(StmtBlock block, Expression2 src, @Nullable Expression2 dest) {
        if (dest instanceof Register) {
            Register destReg = (Register) dest;
            Lane lane = regFile.laneOf(destReg);
            if (lane.regIndex >= 0) {
                emitMoveAndZeroUpper(block, src, destReg);
                return;
            }
        }
        emitAssignRaw(block, src, dest);
    }

    protected void emitAssignRaw(StmtBlock block, Expression2 src, @Nullable Expression2 dest) {
        // Source and destination must have identical sizes; a mismatch throws with both sides
        // printed in plain style.
        assert src.size != null : "The src has no primitive type set: " + src;
        if (dest != null) {
            assert dest.size != null : "The dest has no primitive type set: " + dest;
            if (src.size != dest.size) {
                throw new AssertionError(
                        "The src and dest have different primitive types " +
                                "(src=" + src.size + ", dest=" + dest.size + "): " +
                                "src=" + ExpressionWriter.PLAIN_STYLE.toText(src) + " dest=" + ExpressionWriter.PLAIN_STYLE.toText(dest));
            }
        }
        if (dest instanceof Register) {
            Register destReg = (Register) dest;
            String regName = ctx.registerNameOf(destReg);
            // Writing a zero register throws; zero-register destinations are meant to come through
            // parseDestRegister.
            if (regName.equals("zr") || regName.equals("xzr") || regName.equals("wzr")) {
                throw new RuntimeException("Trying to assign a value (" + src + ") to a zero register (" + regName + ")");
            }
            if (ctx.isStackPointer(dest)) {
                if (src instanceof SumOperation) {
                    SumOperation add = (SumOperation) src;
                    if (add.hasConstantOperand() && ctx.isStackPointer(add.getNonConstant())) {
                        // An sp update from sp plus a constant records the adjustment: sp = sp +
                        // -32 adds EmptyStackStmt(-32) before the assignment. Any other sum into
                        // sp throws, and a non-sum source adds nothing extra.
                        block.add(new EmptyStackStmt(Math.toIntExact(add.getConstant().getSignedValue())));
                    } else {
                        throw new RuntimeException("Strange add to stack pointer: " + dest + " = " + src);
                    }
                }
            }
        }
        // Only register or null destinations are valid here; stores use a LoadNode source with a
        // null destination.
        if (dest == null || dest instanceof Register) {
            block.add(new AssignStmt(StmtType.NORMAL, src, (Register) dest));
            if (dest != null) {
                Register reg = (Register) dest;
                RegisterType type = regFile.regTypeOf(reg);
                // The other width of the same register is rewritten after every write: writing w5
                // sets its 8-byte view to a ResizeExpr of w5, and writing x5 sets the 4-byte view
                // to its low part.
                if (type == RegisterType.Int4 || type == RegisterType.Sp4) {
                    emitWidenCopy(block, reg, 4, 8);
                } else if (type == RegisterType.Int8 || type == RegisterType.Sp8) {
                    emitNarrowCopy(block, reg, 8, 4);
                } else if (type == RegisterType.Internal4 || type == RegisterType.Internal8) {
                    // Ignore (but still move into the expected register above)
                } else {
                    throw new RuntimeException("Unknown register type " + type + " for " + dest + " src=" + src);
                }
            }
        } else {
            // A non-register destination throws.
            throw new RuntimeException();
        }
    }

    /**
     * Takes the low dstSize bytes of the srcSize view with TypeConversionExpr and writes them to
     * the dstSize view of the same register.
     */
    private void emitNarrowCopy(StmtBlock block, Register reg, int srcSize, int dstSize) {
        // X -> W
        Register srcReg = ctx.resizeRegister(reg, srcSize);
        Expression2 old = new TypeConversionExpr(srcReg);
        old.setPrimitiveSize(dstSize);
        Register dstReg = ctx.resizeRegister(reg, dstSize);
        block.add(new AssignStmt(StmtType.NORMAL, old, dstReg));
    }

    /**
     * Widens the srcSize view with ResizeExpr sized dstSize and writes it to the dstSize view of
     * the same register.
     */
    private void emitWidenCopy(StmtBlock block, Register reg, int srcSize, int dstSize) {
        // W -> X
        Register src = ctx.resizeRegister(reg, srcSize);
        Register dest = ctx.resizeRegister(reg, dstSize);
        Expression2 expr = new ResizeExpr(src);
        expr.setPrimitiveSize(dstSize);
        block.add(new AssignStmt(StmtType.NORMAL, expr, dest));
    }

    @Override
    public void processBlock(AsmLine block, int id) {
        // Lines are only translated in batches through emitCall; this single-line entry point
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void initialize() {
        // Rebuilds a wide value from two halves of equal size: both halves are passed through
        // ZeroExtendExpr, the high one goes through TruncateNode by the half width in bits, and
        // the two are ORed together.
        BlockExpander combine = (operands, dest) -> {
            assert operands.size() == 2;
            Expression2 high = operands.get(0);
            Expression2 low = operands.get(1);
            assert high.size == low.size;
            // For combineHighLowInto8 the halves are 4 bytes, so srcBits is 32.
            int srcBits = high.size.getSize() * 8;
            Expression2 highExt = new ZeroExtendExpr(high);
            highExt.addEqualTrait(dest);
            Expression2 lowExt = new ZeroExtendExpr(low);
            lowExt.addEqualTrait(dest);
            Expression2 shiftedHigh = new TruncateNode(highExt, createConstant(srcBits, highExt));
            shiftedHigh.addEqualTrait(dest);
            Expression2 result = OrNode.of(shiftedHigh, lowExt);
            result.addEqualTrait(dest);
            return result;
        };
        // The low half is the input passed through TypeConversionExpr with the destination's
        // traits.
        BlockExpander takeLow = (operands, dest) -> {
            assert operands.size() == 1;
            Expression2 in = operands.get(0);
            Expression2 result = new TypeConversionExpr(in);
            result.addEqualTrait(dest);
            return result;
        };
        // The high half uses the destination's width in bits, 32 for getHighFrom8, as the
        // ShiftBits amount and width before narrowing with TypeConversionExpr.
        BlockExpander takeHigh = (operands, dest) -> {
            assert operands.size() == 1;
            Expression2 in = operands.get(0);
            int bits = dest.size.getSize() * 8;
            Expression2 result = ShiftBits.shiftBy(in, bits, bits, 0L);
            result.addEqualTrait(in);
            result = new TypeConversionExpr(result);
            result.addEqualTrait(dest);
            return result;
        };

        BuiltinRegistry reg = this.types;
        // Each spec string gives the result, the name and the parameters in the registry's
        // notation, then flags in braces; the lane helpers are marked noMemoryRead and
        // noMemoryWrite.
        reg.addBuiltin("{d8 result} aarch64_redirectCall(d8 funcPtr){fixed}");
        reg.addBuiltin("void postNoReturnCallMarker(void){fixed}");
        reg.addBuiltin("void aarch64_breakpoint(u2 num){fixed}");
        reg.addBuiltin("void aarch64_writeSystemRegister(d1 register, d1 value){fixed,noMemoryRead}");
        reg.addBuiltin("d8 aarch64_readSystemRegister(d1 register){fixed,noMemoryWrite}");
        reg.addBuiltin("void aarch64_invalidateTlb(d1 operation){fixed}");
        reg.addBuiltin("void aarch64_secureMonitorCall(u2 immediate){fixed}");
        reg.addBuiltin("void aarch64_waitForEvent(void){fixed}");
        reg.addBuiltin("void aarch64_waitForInterrupt(void){fixed}");
        reg.addBuiltin("void aarch64_storeExclusiveW(d8 addr, d4 value){fixed}");
        reg.addBuiltin("void aarch64_storeReleaseW(d8 addr, d4 value){fixed}");
        reg.addBuiltin("void aarch64_storeReleaseX(d8 addr, d8 value){fixed}");
        reg.addBuiltin("void aarch64_storeReleaseExclusiveW(d8 addr, d4 value){fixed}");
        reg.addBuiltin("void aarch64_storeReleaseExclusiveX(d8 addr, d8 value){fixed}");
        reg.addBuiltin("d4 aarch64_loadAquireExclusiveW(d8 addr){fixed}");
        reg.addBuiltin("d8 aarch64_loadAquireExclusiveX(d8 addr){fixed}");
        reg.addBuiltin("d4 aarch64_loadExclusiveW(d8 addr){fixed}");
        reg.addBuiltin("d8 aarch64_loadExclusiveX(d8 addr){fixed}");
        reg.addBuiltin("void aarch64_dataCacheOperation(d1 operation, d8 addr){fixed}");
        reg.addBuiltin("void aarch64_instructionCacheOperation(d1 operation, d8 addr){fixed}");
        reg.addBuiltin("void aarch64_dataSynchronizationBarrier(d1 operation){fixed}");
        reg.addBuiltin("void aarch64_instructionSynchronizationBarrier(d1 operation){fixed}");
        reg.addBuiltin("void aarch64_prefetchMemory(d1 operation, d8 addr){fixed}");
        reg.addBuiltin("void aarch64_dataMemoryBarrier(d1 operation){fixed}");
        // The getLow and getHigh builtins for sources of 2, 4, 8 and 16 bytes, and the combine
        // builtins for results of the same sizes, are the names that emitHalfRegisterMoves builds.
        reg.addBuiltinWithHook("{d1 result} aarch64_getLowFrom2(d2 value){fixed,noMemoryRead,noMemoryWrite}", takeLow);
        reg.addBuiltinWithHook("{d1 result} aarch64_getHighFrom2(d2 value){fixed,noMemoryRead,noMemoryWrite}", takeHigh);
        reg.addBuiltinWithHook("{d2 result} aarch64_getLowFrom4(d4 value){fixed,noMemoryRead,noMemoryWrite}", takeLow);
        reg.addBuiltinWithHook("{d2 result} aarch64_getHighFrom4(d4 value){fixed,noMemoryRead,noMemoryWrite}", takeHigh);
        reg.addBuiltinWithHook("{d4 result} aarch64_getLowFrom8(d8 value){fixed,noMemoryRead,noMemoryWrite}", takeLow);
        reg.addBuiltinWithHook("{d4 result} aarch64_getHighFrom8(d8 value){fixed,noMemoryRead,noMemoryWrite}", takeHigh);
        reg.addBuiltinWithHook("{d8 result} aarch64_getLowFrom16(d16 value){fixed,noMemoryRead,noMemoryWrite}", takeLow);
        reg.addBuiltinWithHook("{d8 result} aarch64_getHighFrom16(d16 value){fixed,noMemoryRead,noMemoryWrite}", takeHigh);
        reg.addBuiltinWithHook("{d2 result} aarch64_combineHighLowInto2(d1 high, d1 low){fixed,noMemoryRead,noMemoryWrite}", combine);
        reg.addBuiltinWithHook("{d4 result} aarch64_combineHighLowInto4(d2 high, d2 low){fixed,noMemoryRead,noMemoryWrite}", combine);
        reg.addBuiltinWithHook("{d8 result} aarch64_combineHighLowInto8(d4 high, d4 low){fixed,noMemoryRead,noMemoryWrite}", combine);
        reg.addBuiltinWithHook("{d16 result} aarch64_combineHighLowInto16(d8 high, d8 low){fixed,noMemoryRead,noMemoryWrite}", combine);
    }

    @Override
    public ArgSlot allocateArg(int offset, ValueType size) {
        Register sp = newTemp();
        // For AArch64, simply write it left->right (no gaps) starting with sp+0x0
        IntConstant off = createConstant(8 * offset, sp);
        SumOperation sum = new SumOperation(sp, off);
        sum.addEqualTrait(sp);
        LiftExpr lifted = new LiftExpr(sum);
        final int numSlots;
        int bytes = size.getSize();
        if (bytes <= 8) {
            lifted.setPrimitiveSize(8);
            numSlots = 1;
        } else {
            lifted.setSizeOf(size);
            if (bytes <= 16) {
                numSlots = 2;
            } else if (bytes <= 24) {
                numSlots = 3;
            } else {
                throw new RuntimeException();
            }
        }
        return new ArgSlot(lifted, numSlots);
    }

    @Override
    public Register newTemp() {
        return ctx.parseRegisterOperand("sp");
    }
}
