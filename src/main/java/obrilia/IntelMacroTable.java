/*
 * Holds the x86 rule lists for the transformation pass together with helpers the rules share.
 * extract returns one of two ordered rule lists depending on the mode, handing this table to the
 * rules that take it; handlers such as AndnHandler then call back into operandSize and the
 * registers field. Each emit method appends pseudo-instruction text to a PreparedLines owned by
 * the caller. They use local labels L1 to L5 and scratch registers such as tp, up and vp, and most
 * branch on jds into a forward and a backward path.
 */
package obrilia;

import java.util.List;
import java.util.Set;

public class IntelMacroTable extends TransformationExtractor {
  static final Log log = Log.get(IntelMacroTable.class);
  
  /**
   * Formats scratch register names such as tp, up and vp at a requested width. The handlers read
   * it through their owner field.
   */
  final ImageBytes registers;
  final Platform scratch;
  /**
   * Initialized after the superclass constructor returns, so it holds whatever state that
   * constructor left.
   */
  final ProgramData analysis = state;

  public IntelMacroTable(ProgramData pd, AbstractCallEmitter emitter, Image mf, SectionTable si, ImageBytes registers, Platform scratch) {
    super(pd, emitter, mf, si);
    this.registers = registers;
    this.scratch = scratch;
  }
  
  /**
   * MAY_CHANGE_CONTROL_FLOW mode gets the first list, and any other mode gets the second. Each
   * handler shown here that emits labels or jumps, such as AsciiAdjustHandler and BitScanHandler,
   * is in the first list.
   */
  @Override public List extract(TransformKind mode) {
    if (mode == TransformKind.MAY_CHANGE_CONTROL_FLOW) {
      Set knownAddresses = collectKnownAddresses();
      // With no entries, the two rules that take knownAddresses are swapped for
      // NeverMatchRewriter, so the list keeps its length and positions.
      boolean defaultRules = hasNoEntries();
      return filterEnabled(
          defaultRules ? new NeverMatchRewriter() : new JumpRewriter(this, knownAddresses),
          defaultRules ? new NeverMatchRewriter() : new NoExistsRule(this, knownAddresses),
          new StrcpyRewriter(), new RepRewriter(this), new NopRule(this), new InterruptMacroRule(this),
          new JumpTableHandler(this), new StackAdjustRewriter(), new XorJumpTableRule(this),
          new AndMaskJumpTableRule(this), new CmpJumpTableRule(this), new RegexJumpTableRule(this),
          new StringLodsRewriter(this), new StackCheckRewriter(), new StringMovsRewriter(this),
          new StringScasRewriter(this), new StringInsRewriter(this), new StringCmpsRewriter(this), 
          new StringOutsRewriter(this), new LoopRule(), new JcxzRule(), new SyscallRewriter(this),
          new CmpxchgRule(this), new AsciiAdjustHandler(), new ShiftTwoRegsRewriter(this),
          new ShiftRewriter(this), new RotateRewriter(this), new BitScanHandler(this),
          new CountZerosHandler(this), new CmovRule(this), 
          new LowestBitHandler(this), new BlsrRule(this), new BlsmskRule(this), new BzhiRule(this),
          new FcmovRule()
          );
    } else {
      return filterEnabled(
          new XlatbHandler(),
          new LahfRule(), new SahfRewriter(),
          new PushfRewriter(), new PopfRewriter(),
          new BitTestHandler(this),
          new DaaDasRule(),
          new PushaPopaRewriter(),
          new PushPopRewriter(this), new XchgRule(this),
          new SignExtendRewriter(), new FlagOpRewriter(), new CliStiRule(), new DivRule(this),
          new EnterLeaveRule(), new SubEspRewriter(), new InHandler(),
          new OutRewriter(), new BoundRule(this), new BswapRule(this),
          new Cmpxchg8bRule(), new RdtscRewriter(), new XaddHandler(this), new MulRule(this),
          new UnsignedMult448Rewriter(this), new CpuidRule(), new MovRewriter(this),
          new LslRule(), new FabsRule(), new F2xm1Handler(), new Fyl2xHandler(),
          new FldcwHandler(), new FnstswHandler(),
          new FldHandler(this), new FstHandler(this), new FisttpHandler(this), new BcdRule(),
          new FscaleHandler(this), 
          new FucomHandler(), new FcomHandler(this), new FcomiHandler(this),
          new FaddRule(this), new SubHandler(this), new MulHandler(this), new DivHandler(this),
          new FxchHandler(), new FcosHandler(), new FpatanHandler(), new FptanHandler(),
          new FsinHandler(), new FsqrtHandler(), new FpremHandler(),
          new FrndintHandler(this), new FsincosHandler(), new FxamHandler(),
          new FxtractHandler(), new LeaStackRewriter(),
          new SegmentLoadRule(this), new AndnHandler(this), new BitFieldExtractHandler(this),
          new PdepPextRewriter(this), new ShiftxRewriter(this),
          new Crc32Rule(this), new LeaAddressSizeRule(this)
      );
    }
  }

  /**
   * Returns 0x3f, six bits (0 to 63), for width 8, and 0x1f, five bits, for every other width,
   * including 1 and 2.
   */
  String maskFor(int width) {
    if (width == 8) {
      return "0x3f";
    } else {
      return "0x1f";
    }
  }

  /**
   * Converts an integer or float source to extended precision in fpu_tmp_e. The value is first
   * moved into the typed temporary named by spec, and the conversion macro then reads that
   * temporary; any other operand type throws.
   */
  void emitLoad(PreparedLines result, OperandInfo2 spec, String source) {
    if (spec.type == OperandType2.SingleOperand_Int) {
      result.addLines(
          "mov " + spec.intTypeName + "," + source,
          "macro result=fpu_tmp_e," + spec.extendedName + ",value=" + spec.intTypeName);
    } else if (spec.type == OperandType2.SingleOperand_Float) {
      result.addLines(
          "fmov " + spec.floatTypeName + "," + source,
          "macro result=fpu_tmp_e," + spec.extendedName + ",value=" + spec.floatTypeName);
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Works in reverse of emitLoad: st0 is converted into the typed temporary and then moved to
   * dest. Only the integer conversion receives the rounding mode, and any other operand type
   * throws.
   */
  void emitStore(PreparedLines result, OperandInfo2 spec, String dest, String roundingMode) {
    if (spec.type == OperandType2.SingleOperand_Int) {
      result.addLines(
          "macro result=" + spec.intTypeName + "," + spec.extendedAliasName + ",value=st0,rc=" + roundingMode,
          "mov " + dest + "," + spec.intTypeName);
    } else if (spec.type == OperandType2.SingleOperand_Float) {
      result.addLines(
          "macro result=" + spec.floatTypeName + "," + spec.extendedAliasName + ",value=st0",
          "fmov " + dest + "," + spec.floatTypeName);
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Splits the mnemonic around op into a precision prefix and a pop suffix, whose length (0 to 2)
   * becomes the stack suffix; the operand count and prefix then pick the spec. For op add: l.fiadd
   * gives head l.fi and prefix li, a 4-byte integer; l.faddp with a non-register operand gives a
   * 4-byte float with suffix 1; faddp with two FPU registers gives twoOperands(1).
   */
  OperandInfo2 parseVariant(AsmLine line, String op) {
    // Mnemonic is like 'variant op suffix' where 'variant' indicates
    // whether the operation deals with integers, doubles, float, etc
    String head = line.mnemonic.substring(0, line.mnemonic.indexOf(op));
    String tail = line.mnemonic.substring(line.mnemonic.indexOf(op) + op.length());
    // The first replace drops a leading f, and the second turns a width letter, dot and f, such as
    // q.f, into the bare letter.
    String prefix = head.replaceAll("^f", "").replaceAll("^([wlqsde])[.]f", "$1");
    String suffix = tail;
    assert suffix.equals("") || suffix.equals("p") || suffix.equals("pp"): '\'' + suffix + "' " + line;
    
    int stackSuffix = suffix.length();
    String variant = prefix;
    // With no operands, any prefix other than empty or l falls through to the final throw.
    if (line.operands.length == 0 && (variant.equals("l") || variant.equals(""))) {
      return OperandInfo2.noOperand(stackSuffix);
    } else if (line.operands.length == 1 && variant.endsWith("i")) {
      variant = variant.replace("i", "");
      if (variant.equals("w")) {
        return OperandInfo2.createIntOperand(2, stackSuffix, registers);
      } else if (variant.equals("l")) {
        return OperandInfo2.createIntOperand(4, stackSuffix, registers);
      } else if (variant.equals("q")) {
        return OperandInfo2.createIntOperand(8, stackSuffix, registers);
      } else {
        throw new RuntimeException("Unknown variant: " + line + " suffix=" + suffix + " prefix=" + prefix);
      }
    } else if (line.operands.length == 1) {
      // An FPU register operand is checked before the prefix, so any prefix is accepted with it.
      if (isFpuRegister(line.operands[0])) {
        return OperandInfo2.registerOperand(stackSuffix);
      } else if (variant.equals("l")) {
        return OperandInfo2.createFloatOperand(4, stackSuffix, registers);
      } else if (variant.equals("q")) {
        return OperandInfo2.createFloatOperand(8, stackSuffix, registers);
      } else if (variant.equals("e")) {
        return OperandInfo2.createFloatOperand(10, stackSuffix, registers);
      } else {
        throw new RuntimeException("Unknown variant: " + line + " type=" + variant);
      }
    } else if (line.operands.length == 2 && prefix.isEmpty()) {
      assert isFpuRegister(line.operands[0]): line;
      assert isFpuRegister(line.operands[1]);
      return OperandInfo2.twoOperands(stackSuffix);
    }
    throw new RuntimeException("Unknown variant: " + line + " type='" + variant + "' suffix='" + suffix + "'"
        + " prefix='" + prefix + "'");
  }

  private static boolean isFpuRegister(String name) {
    return "st".equals(name) || name.startsWith("fpu_tmp_") || name.matches("st[0-7]");
  }

  /**
   * For a word-sized rep, the count in cx is zero-extended into evp and also copied to vp;
   * otherwise ecx goes to evp. The count register is then zeroed, the value a finished x86 rep
   * leaves, before loadCount and emitMemCopy run.
   */
  final void emitMemMove(RepLine mo, PreparedLines result) {
    if (mo.width == OperandSize.Word) {
      result.addLines("~w.movzx evp,cx");
      result.addLines("mov vp,cx");
      result.addLines("mov cx,0x0");
    } else {
      result.addLines("mov evp,ecx");
      result.addLines("mov ecx,0x0");
    }
    mo.loadCount(result, "evp");
    emitMemCopy(mo, result);
  }

  final void emitMemCopy(RepLine mo, PreparedLines result) {
    // vp is the count register at the element width, and the forward path adds it to both x86
    // pointers after the copy.
    String vp = registers.formatRegister("vp", mo.width);
    // jds picks the backward path. That path first moves the pointers back by the byte span less
    // one element, to the lowest address, so that _memcpy always copies upward from there.
    result.addLines(
        "~lea etp," + mo.srcAddress(),
        "~lea eup," + mo.dstAddress(),
        "jds L1",
        "macro _memcpy,src=etp,dest=eup,n=evp",
        "~add " + mo.srcPtr() + "," + vp,
        "~add " + mo.dstPtr() + "," + vp,
        "jmp L2",
        "L1: synnop mem copy",
        "~sub " + mo.srcPtr() + "," + vp,
        "~sub " + mo.dstPtr() + "," + vp,
        "~sub etp,evp",
        "~sub eup,evp",
        "~add etp,0x" + mo.offset,
        "~add eup,0x" + mo.offset,
        "macro _memcpy,src=etp,dest=eup,n=evp",
        "L2: trashflags"
    );
  }

  final void emitMemFill(RepLine mo, PreparedLines result) {
    assert !mo.hasSegment;
    String cntReg = mo.countReg;
    String vp = registers.formatRegister("vp", registers.defaultWidth());
    String tp = registers.formatRegister("tp", registers.defaultWidth());
    // Both vp and tp get the count. vp stays as the fill macro's n, while tp goes through
    // loadCount and is then added to or subtracted from the destination register.
    result.addLines(
        "mov " + vp + "," + cntReg,
        "mov " + tp + "," + cntReg);
    mo.loadCount(result, tp);
    result.addLines(
        "mov " + cntReg + ",0x0",
        "~l.lea eup," + mo.dstAddress(),
        "jds L1",
        "macro _memfill" + mo.suffix + mo.variant + ",addr=eup,value=" + mo.value + ",n=" + vp,
        "~add " + mo.dstReg + "," + tp,
        "jmp L2",
        "L1: synnop mem fill",
        "~sub " + mo.dstReg + "," + tp,
        "~sub eup,etp",
        "~add eup,0x" + mo.offset,
        "macro _memfill" + mo.suffix + mo.variant + ",addr=eup,value=" + mo.value + ",n=" + vp,
        "L2: synnop mem fill"
    );
  }

  /**
   * Reproduces only the end state of rep lods: with ecx zero it skips to L1, otherwise it loads
   * the last element the loop would read and leaves esi one step past it. For ecx = 5, etp starts
   * at 4 and eup at 1 before loadCount, so esi moves four steps and then one more; the backward
   * path negates both steps.
   */
  static void emitMemLoad(RepLine mo, PreparedLines result) {
    result.addLines(
        "saveflags",
        "cmp ecx,0x0",
        "jz L1",
        "~l.lea etp,ecx",
        "~dec etp",
        "mov eup,0x1");
    mo.loadCount(result, "etp");
    mo.loadCount(result, "eup");
    result.addLines(
        "jds L2",
        "~l.add esi,etp",
        "jmp L3",
        "L2: synnop mem load",
        "~l.sub esi,etp",
        "~l.neg eup",
        "L3: synnop mem load",
        "mov " + mo.value + "," + mo.segment + ":[esi]",
        "~l.add esi,eup",
        "L1: restoreflags",
        "mov ecx,0x0");
  }

  /**
   * A counting macro writes ZF, CF and the number of elements compared into up, and that number is
   * subtracted from the saved count to leave the remainder in cx. For cx = 10 and a stop after 3
   * elements, up = 3 and cx becomes 7; both pointers then move by up, after loadCount, in the
   * direction jds picks.
   */
  final void emitMemCompare(RepLine mo, PreparedLines result) {
    String srcPtr = mo.srcPtr();
    String dstPtr = mo.dstPtr();
    String up = registers.formatRegister("up", mo.width);
    String vp = registers.formatRegister("vp", mo.width);
    String cx = registers.formatRegister("cx", mo.width);
    String tp = registers.formatRegister("tp", mo.width);
    result.addLines("trashflags");
    // Get the count of elements to compare
    result.addLines("mov " + tp + "," + cx);
    result.addLines("~lea " + up + "," + mo.srcAddress());
    result.addLines("~lea " + vp + "," + mo.dstAddress());
    result.addLines("jds L1");
    String action;
    if (mo.kind == RepKind.MULTI_CMP_EQUAL) {
      action = "_countEqualElements";
    } else {
      action = "_countDifferentElements";
    }
    result.addLines("macro equal=eflags_zf,less=eflags_cf,elementsCompared=" + up + "," + action + mo.suffix + ",s1=" + up + ",s2=" + vp + ",n=" + cx);
    result.addLines("jmp L2");
    result.addLines("L1: macro equal=eflags_zf,less=eflags_cf,elementsCompared=" + up + "," + action + "Rev" + mo.suffix + ",s1=" + up + ",s2=" + vp + ",n=" + cx);
    result.addLines("L2: synnop mem cmp");
    // Adjust x86 index registers
    result.addLines("~sub " + tp + "," + up);
    result.addLines("mov " + cx + "," + tp); // load the remaining count of elements into the ecx for REPx
    mo.loadCount(result, up);
    result.addLines("jds L3");
    result.addLines("~add " + srcPtr + "," + up);
    result.addLines("~add " + dstPtr + "," + up);
    result.addLines("jmp L4");
    result.addLines("L3: synnop mem cmp");
    result.addLines("~sub " + srcPtr + "," + up);
    result.addLines("~sub " + dstPtr + "," + up);
    result.addLines("L4: synnop mem cmp");
  }

  /**
   * Searches with _indexOf for MULTI_SCAN_FIND or _countRepeats otherwise, then sets cx and the
   * destination pointer from the index. An all-ff result at the element width, such as ffffffff
   * for four bytes, takes the not-found branch. For cx = 10 and index 3, cx = 10 - 3 - 1 = 6 and
   * up = 4; when nothing is found, tp = 9, cx = 0 and up = 10.
   */
  final void emitMemSearch(RepLine mo, PreparedLines result) {
    String up = registers.formatRegister("up", mo.width);
    String evp = registers.formatRegister("evp", registers.scratchWidth());
    String tp = registers.formatRegister("tp", mo.width);
    String cx = registers.formatRegister("cx", mo.width);
    String maxInt = StringUtil2.repeat("ff", mo.width.getBytes());
    result.addLines("~lea " + evp + "," + mo.dstAddress());
    result.addLines("jds L1");
    String action;
    if (mo.kind == RepKind.MULTI_SCAN_FIND) {
      action = "_indexOf";
    } else {
      action = "_countRepeats";
    }
    result.addLines("macro result=" + tp + "," + action + mo.suffix + mo.variant + ",src=" + evp + ",value=" + mo.value + ",n=" + cx);
    result.addLines("jmp L2");
    result.addLines("L1: macro result=" + tp + ","  + action + "Rev" + mo.suffix + mo.variant + ",src=" + evp + ",value=" + mo.value + ",n=" + cx);
    result.addLines("L2: synnop mem search");
    // check if nothing was found, in that case set tp to the count minus one (the last index)
    result.addLines("cmp " + tp + ",0x" + maxInt);
    result.addLines("jnz L3");
    result.addLines("mov " + tp + "," + cx);
    result.addLines("~sub " + tp + ",0x1");
    result.addLines("L3: synnop mem search");
    // Adjust x86 index registers
    result.addLines("mov " + up + "," + tp);
    // The count is set to count-index-1 from the found index. The index is then moved one past the
    // match.
    result.addLines("~sub " + cx + "," + tp);
    result.addLines("~sub " + cx + ",0x1");
    // move one position past the index found to not find the same element in the next cycle
    result.addLines("~add " + up + ",0x1");
    mo.loadCount(result, up);
    result.addLines("jds L4");
    result.addLines("~add " + mo.dstReg + "," + up);
    result.addLines("jmp L5");
    result.addLines("L4: synnop mem search");
    result.addLines("~sub " + mo.dstReg + "," + up);
    result.addLines("L5: synnop mem search");
    result.addLines("trashflags");
  }

  /**
   * Reads from port dx into es:[edi]. evp stays the macro's n, while etp goes through loadCount
   * and moves edi; on the backward path, eup is lowered by etp before the reverse macro.
   */
  static void emitInArray(RepLine mo, PreparedLines result) {
    assert !mo.hasSegment; // ins* always uses ES
    result.addLines(
        "mov evp,ecx",
        "mov etp,ecx");
    mo.loadCount(result, "etp");
    result.addLines(
        "mov ecx,0x0",
        "~l.lea eup,es:[edi]",
        "jds L1",
        "macro _ia32_inArray" + mo.suffix + ",port=dx,dest=eup,n=evp",
        "~add edi,etp",
        "jmp L2",
        "L1: synnop mem in",
        "~sub edi,etp",
        "~sub eup,etp",
        "macro _ia32_inArrayRev" + mo.suffix + ",port=dx,dest=eup,n=evp",
        "L2: synnop mem in");
  }

  /**
   * Mirrors emitInArray using esi and the source address, and asserts Long width.
   */
  static void emitOutArray(RepLine mo, PreparedLines result) {
    assert mo.width == OperandSize.Long;
    result.addLines(
        "mov evp,ecx",
        "mov etp,ecx");
    mo.loadCount(result, "etp");
    result.addLines(
        "mov ecx,0x0",
        "~l.lea eup," + mo.srcAddress(),
        "jds L1",
        "macro _ia32_outArray" + mo.suffix + ",port=dx,src=eup,n=evp",
        "~add esi,etp",
        "jmp L2",
        "L1: synnop mem out",
        "~sub esi,etp",
        "~sub eup,etp",
        "macro _ia32_outArrayRev" + mo.suffix + ",port=dx,src=eup,n=evp",
        "L2: synnop mem out"
    );
  }

  /**
   * A mnemonic whose second character is a dot, such as l.bsf, takes its byte count from the
   * letter before it: b is 1, w is 2, l is 4 and q is 8, and any other letter throws. Otherwise
   * the first operand's size is used, as for andn.
   */
  int operandSize(AsmLine line) {
    if (line.mnemonic.charAt(1) == '.') {
      // b, w, l or q
      String suffix = line.mnemonic.substring(0, 1);
      if (suffix.equals("b")) {
        return 1;
      } else if (suffix.equals("w")) {
        return 2;
      } else if (suffix.equals("l")) {
        return 4;
      } else if (suffix.equals("q")) {
        return 8;
      } else {
        throw new RuntimeException();
      }
    } else {
      return Operands.sizeOf(line.operands[0]);
    }
  }

  private static final boolean verbose = false;
}
