/*
 * Formats a decoded Instruction2 in a slash-prefixed style on top of InstructionFormatter. The
 * base constructor calls prepare, which picks an address-size word for string ops and lea and
 * settles one operand size for the whole instruction; buildPrefixes then appends that word and
 * puts "/" before every prefix. The size appears as a ValueType code plus "." before the mnemonic,
 * because sizeKeyword returns nothing. Memory operands get a segment from the explicit prefix or
 * from the base register, and relocated operands get a "(loc)" marker.
 */
package obrilia;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AttFormatter extends InstructionFormatter {
    /**
     * Ops sized by their counted register operands; cmovCC covers any cmov name once
     * resolveOperandSize has normalised it.
     */
    private static final Set regSizedOps = new HashSet<String>(Arrays.asList(
            ("bt btc btr bts" +
            " bsf bsr rcl rcr ror rol" +
            " shld shrd" +
            " xchg cmpxchg cmovCC div idiv mul imul" +
                    " fnstcw fnstsw" +
                    " movsx movzx movsxd movzxd").split(" ")));

    /**
     * Ops exempt from the no-register fallback in resolveOperandSize; jCC stands for the folded
     * conditional jumps.
     */
    private static final Set noOperandOps = new HashSet<String>(Arrays.asList(
            // 0-operand ops
            ("cbw cwde cwd cdq cdqe cqo" +
            " clc cli cld cmc stc sti std" +
                    " xlatb16 xlatb32 xlatb64" +
            " cmpxchg8b" +
            " nop cpuid lahf sahf rdtsc" +
                    " jCC jmp ret int" +
            " pushfw pushfd" +
            " popfw popfd" +
            " pusha pushad" +
            " popa popad" +
                    " fucom fucomp fucompp" +
            " daa das" +
            " insb insw insd" +
            " outsb outsw outsd outsq" +
            " scasb scasw scasd scasq" +
            " stosb stosw stosd stosq" +
            " lodsb lodsw lodsd lodsq" +
            " cmpsb cmpsw cmpsd cmpsq" +
            " movsb movsw movsd movsq" +
                    " aaa aad aam aas" +
            "").split(" ")));

    // 0-operand instructions that operate on addressing-size registers
    private static final Set countRegisterOps = new HashSet<String>(Arrays.asList(
            "loop loopne loope xlatb".split(" ")
    ));

    // these take the bitness, rather than operand or address size
    private static final Set frameOps = new HashSet<String>(Arrays.asList(
            "leave enter".split(" ")
    ));

    /**
     * Their first operand is the wider destination, so its size is not counted.
     */
    private static final Set extendingMoves = new HashSet<String>(Arrays.asList(
            "movsx movzx movsxd movzxd".split(" ")
    ));

    private static final Set shiftOps = new HashSet<String>(shiftMnemonics);
    /**
     * Index 1 of a shift and index 2 of shld/shrd are counts and are not counted.
     */
    private static final Set doubleShiftOps = new HashSet<String>(Arrays.asList("shld shrd".split(" ")));

    /**
     * Set by prepare, which the base constructor runs before this class's field initializers; an
     * initializer here would overwrite them afterwards.
     */
    private String addrSizePrefix;
    private int operandSize;

    public AttFormatter(Instruction2 instruction) {
        super(instruction);
    }

    /**
     * Runs after sizeNeeded is filled and before buildPrefixes, which reads addrSizePrefix.
     */
    @Override
    protected void prepare() {
        resolveAddrSizePrefix();
        resolveOperandSize();
    }

    @Override
    protected void appendConst(Operand2 operand, StringBuilder sb) {
        // Hex here, where the base class prints decimal.
        sb.append(String.format("0x%x", operand.value));
    }

    private void resolveAddrSizePrefix() {
        // Matches a string-op root followed by b, w, d or q, e.g. "stosd"; "movsx" does not match.
        // Address sizes other than 16, 32 or 64 throw.
        boolean isStringOp = instruction.mnemonic.matches("^.*(movs|ins|outs|stos|scas|lods|cmps)[bwdq].*$");
        if (isStringOp || instruction.mnemonic.equals("lea")) {
            if (instruction.addressSize == 16) {
                addrSizePrefix = "addr16";
            } else if (instruction.addressSize == 32) {
                addrSizePrefix = "addr32";
            } else if (instruction.addressSize == 64) {
                addrSizePrefix = "addr64";
            } else {
                throw new RuntimeException();
            }

            // don't print prefix twice (for rep/o16/a32 stosd)
            instruction.prefixes.addrSizePrefix = 0;
        }
    }

    @Override
    protected List buildPrefixes() {
        // Base words come first, then the address-size word, then each gets a slash: [rep, addr32]
        // becomes [/rep, /addr32].
        List prefixWords = super.buildPrefixes();
        if (addrSizePrefix != null) {
            prefixWords.add(addrSizePrefix);
        }

        for (int i = 0; i < prefixWords.size(); i++) {
            String p = (String) prefixWords.get(i);
            prefixWords.set(i, "/" + p);
        }

        return prefixWords;
    }

    @Override
    protected void appendMemory(Operand2 operand, StringBuilder sb) {
        // The segment label fills the slot before the bracket and the marker lands just before
        // "]", e.g. base ebp with an 8-bit displacement of -8 gives "ss:[ebp-0x8]".
        appendMemoryOperand(operand, sb, segmentLabel(operand), "", operand.reloc ? "(loc)" : "");
    }

    private String segmentLabel(Operand2 operand) {
        String seg;
        if (instruction.prefixes.segmentName != null) {
            seg = instruction.prefixes.segmentName;
        } else {
            seg = segmentForBase(operand.base);
        }

        return seg + ":";
    }

    /**
     * No base, or an a/b/c/d, si, di, rip or r8 to r15 base, gives ds; bp and sp bases give ss;
     * any other name throws. The r8 to r15 checks match by prefix, so r8d also gives ds.
     */
    private String segmentForBase(String base) {
        if (base == null) {
            return "ds";
        }

        if ("al".equals(base) || "ah".equals(base) || "ax".equals(base) || "eax".equals(base) || "rax".equals(base) ||
                "bl".equals(base) || "bh".equals(base) || "bx".equals(base) || "ebx".equals(base) || "rbx".equals(base)||
                "cl".equals(base) || "ch".equals(base) || "cx".equals(base) || "ecx".equals(base) || "rcx".equals(base) ||
                "dl".equals(base) || "dh".equals(base) || "dx".equals(base) || "edx".equals(base) || "rdx".equals(base) ||
                "sil".equals(base) || "si".equals(base) || "esi".equals(base) || "rsi".equals(base) ||
                "dil".equals(base) || "di".equals(base) || "edi".equals(base) || "rdi".equals(base) ||
                "rip".equals(base) ||
                base.startsWith("r8") || base.startsWith("r9") || base.startsWith("r10") || base.startsWith("r11")
                || base.startsWith("r12") || base.startsWith("r13") || base.startsWith("r14") || base.startsWith("r15")
                ) {
            return "ds";
        } else if (
                "bpl".equals(base) || "bp".equals(base) || "ebp".equals(base) || "rbp".equals(base) ||
                "spl".equals(base) || "sp".equals(base) || "esp".equals(base) || "rsp".equals(base)) {
            return "ss";
        } else {
            throw new RuntimeException("Unknown base " + base);
        }
    }

    @Override
    protected void appendImmediate(Operand2 operand, StringBuilder sb) {
        super.appendImmediate(operand, sb);
        if (operand.reloc) {
            sb.append("(loc)");
        }
    }

    @Override
    protected void appendRelative(Operand2 operand, StringBuilder sb) {
        // Relative targets are marked whether or not reloc is set.
        super.appendRelative(operand, sb);
        sb.append("(loc)");
    }

    private void resolveOperandSize() {
        String mnemonic = instruction.mnemonic;
        // Folds names into set keys: "cmovne" becomes "cmovCC", and the listed conditional jumps
        // become "jCC".
        mnemonic = mnemonic.replaceAll("cmov.*$", "cmovCC");
        mnemonic = mnemonic.replaceAll("^j(l|ge|le|g|be|a|b|ae|s|ns|o|no|ds|cxz|ecxz)$", "jCC");

        // Size-setting steps after these two apply only while operandSize is still 0; these two
        // also clear the address-size prefix so the base class adds no a16/a32 word.
        if (countRegisterOps.contains(mnemonic)) {
            operandSize = instruction.addressSize;
            assert operandSize != 0;

            instruction.prefixes.addrSizePrefix = 0;
        }

        if (frameOps.contains(mnemonic)) {
            operandSize = instruction.bitness;
            assert operandSize != 0;

            instruction.prefixes.addrSizePrefix = 0;
        }

        // memSizes takes the size of every operand marked in sizeNeeded; regSizes takes the sized,
        // non-immediate operands that the rules below allow.
        Set memSizes = new HashSet();
        Set regSizes = new HashSet();

        for (int i = 0; i < instruction.operands.length; i++) {
            if (sizeNeeded[i]) {
                memSizes.add(instruction.operands[i].size);
            }

            // unsized operands and immediates don't contribute a size
            if (instruction.operands[i].size == 0 ||
                    instruction.operands[i].type == OperandType3.OP_IMM) {
                continue;
            }

            boolean includeSize = true;
            // the first operand of an extending move doesn't decide the size
            if (i == 0 && extendingMoves.contains(mnemonic)) {
                includeSize = false;
            }

            // the shift count doesn't decide the size
            if (i == 1 && shiftOps.contains(mnemonic)) {
                includeSize = false;
            }
            if (i == 2 && doubleShiftOps.contains(mnemonic)) {
                includeSize = false;
            }

            if (includeSize) {
                regSizes.add(instruction.operands[i].size);
            }
        }

        assert memSizes.size() < 2;

        // E.g. "mov [eax], 5" with a 32-bit memory operand gives 32.
        if (operandSize == 0 && memSizes.size() == 1) {
            operandSize = (int) memSizes.iterator().next();
        }

        // E.g. shld eax, ebx, cl counts 32 twice and gives 32; two different sizes throw, and none
        // falls back to the instruction's operand size.
        if (operandSize == 0 && regSizedOps.contains(mnemonic)) {
            if (regSizes.size() >= 2) {
                throw new AssertionError(regSizes + " " + Arrays.toString(instruction.operands));
            } else if (regSizes.size() == 1) {
                operandSize = (int) regSizes.iterator().next();
                assert operandSize != 0;
            } else {
                operandSize = instruction.operandSize;
            }
        }

        // Without any register operand the instruction's operand size is used; with one, the size
        // stays 0.
        if (operandSize == 0 && !noOperandOps.contains(mnemonic)) {
            boolean hasReg = false;
            for (Operand2 operand : instruction.operands) {
                if (operand.type == OperandType3.OP_REG) {
                    hasReg = true;
                    break;
                }
            }

            if (!hasReg) {
                operandSize = instruction.operandSize;
            }
        }

        // x87 ops working only on stack registers get no size
        boolean isFloatOp = mnemonic.startsWith("f");
        // With no operands the loop never runs and the size is still cleared.
        if (operandSize != 0 && isFloatOp) {
            boolean allRegistersAreOnTos = true;
            for (Operand2 operand : instruction.operands) {
                if (!(operand.type == OperandType3.OP_REG && operand.base.startsWith("st"))) {
                    allRegistersAreOnTos = false;
                    break;
                }
            }

            if (allRegistersAreOnTos) {
                operandSize = 0;
            }
        }

        // The size prefix is the ValueType code for the bit size followed by ".", placed in front
        // of the mnemonic.
        if (operandSize != 0) {
            mnemonicPrefix = ValueType.ofBitSize(operandSize).getCode() + ".";
        }
    }

    /**
     * Operands never get a size word; the mnemonic prefix carries the size instead.
     */
    @Override
    protected String sizeKeyword(Operand2 operand) {
        return "";
    }
}
