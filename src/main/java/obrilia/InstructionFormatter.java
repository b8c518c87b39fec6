/*
 * Turns a decoded Instruction2 into an AsmLine made of one instruction string and up to four
 * operand strings. The constructor fixes an order that subclasses rely on: findSizedOperands marks
 * which memory operands need a size keyword, prepare runs the subclass hook, and buildPrefixes
 * then collects prefix words. format joins prefix words, mnemonicPrefix, mnemonic and comment, and
 * formats each operand through formatOperand, which dispatches by operand type to protected append
 * methods that subclasses override.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstructionFormatter {
    protected final Instruction2 instruction;
    protected final List prefixWords;
    protected final boolean[] sizeNeeded;

    /**
     * Shift and rotate mnemonics; findSizedOperands uses them for the cl-count case, and
     * AttFormatter copies them.
     */
    protected static final Set shiftMnemonics;

    static {
        shiftMnemonics = new HashSet();
        shiftMnemonics.add("rcl");
        shiftMnemonics.add("rol");
        shiftMnemonics.add("ror");
        shiftMnemonics.add("rcr");
        shiftMnemonics.add("shl");
        shiftMnemonics.add("shr");
        shiftMnemonics.add("sar");
    }

    public InstructionFormatter(Instruction2 instruction) {
        this.instruction = instruction;
        this.sizeNeeded = findSizedOperands();
        prepare();
        this.prefixWords = buildPrefixes();
    }

    /**
     * Set by prepare hooks; both are appended straight after the prefix words, with the comment
     * following the mnemonic in the same string.
     */
    protected String mnemonicPrefix = "";
    protected String comment = "";

    protected void prepare() {
        if (instruction.comment != null) {
            comment = " " + instruction.comment;
        }
    }

    /**
     * An o32/o16 or a32/a16 word is added only when the encoding is known, its prefix field has no
     * operand- or address-size flag, and the matching prefix was seen; e.g. an operand-size prefix
     * in 32-bit code gives o16, and an address-size prefix in 64-bit code gives a32. Any other
     * bitness throws.
     */
    protected List buildPrefixes() {
        List prefixWords = new ArrayList();
        ZygoteInstruction insn = this.instruction.encoding;
        int bitness = this.instruction.bitness;
        Prefixes prefixes = this.instruction.prefixes;

        if (insn != null
                && Operand.opSizeFlag(insn.prefix) == 0
                && prefixes.opSizePrefix != 0) {
            if (bitness == 16) {
                prefixWords.add("o32");
            } else if (bitness == 32 || bitness == 64) {
                prefixWords.add("o16");
            } else {
                throw new RuntimeException();
            }
        }

        if (insn != null
                && Operand.addrSizeFlag(insn.prefix) == 0
                && prefixes.addrSizePrefix != 0) {
            if (bitness == 16 || bitness == 64) {
                prefixWords.add("a32");
            } else if (bitness == 32) {
                prefixWords.add("a16");
            } else {
                throw new RuntimeException();
            }
        }

        // The segment becomes a separate word only when no memory operand can show it.
        if (prefixes.segmentName != null && !hasMemoryOperand()) {
            prefixWords.add(prefixes.segmentName);
        }

        if (prefixes.lock != 0) {
            prefixWords.add("lock");
        }

        // At most one repeat word, with rep taking precedence over repe and repne.
        if (prefixes.rep != 0) {
            prefixWords.add("rep");
        } else if (prefixes.repe != 0) {
            prefixWords.add("repe");
        } else if (prefixes.repne != 0) {
            prefixWords.add("repne");
        }

        return prefixWords;
    }

    /**
     * Slots 0 to 2 can be marked; slot 3 never is. A memory operand needs a keyword when nothing
     * else fixes its width: it stands alone, sits next to an immediate, or sits next to an operand
     * of a different size.
     */
    private boolean[] findSizedOperands() {
        boolean[] sizeNeeded = new boolean[4];
        Operand2[] ops = this.instruction.operands;

        if (ops.length >= 1
                && ops[0].type == OperandType3.OP_MEM) {
            if (ops.length == 1 ||
                    ops[1].type == OperandType3.OP_IMM ||
                    ops[0].size != ops[1].size) {
                sizeNeeded[0] = true;
            } else if (ops[1].type == OperandType3.OP_REG
                    && "cl".equals(ops[1].base)
                    && shiftMnemonics.contains(this.instruction.mnemonic)) {
                sizeNeeded[0] = true;
            }
        }

        // A second memory operand is marked only when the first is not a register listed in
        // Operand.knownRegisters.
        if (ops.length >= 2
                && ops[1].type == OperandType3.OP_MEM
                && ops[0].size != ops[1].size
                && !ops[0].isKnownRegister()) {
            sizeNeeded[1] = true;
        }

        if (ops.length >= 3
                && ops[2].type == OperandType3.OP_MEM
                && ops[1].size != ops[2].size) {
            sizeNeeded[2] = true;
        }

        return sizeNeeded;
    }

    /**
     * Each prefix word is followed by one space; the comment is part of the instruction string,
     * not a separate field.
     */
    public AsmLine format() {
        StringBuilder result = new StringBuilder();

        for (Object prefixWord : this.prefixWords) {
            result.append(prefixWord).append(" ");
        }

        result.append(mnemonicPrefix);
        result.append(this.instruction.mnemonic);
        result.append(comment);

        String insn = result.toString();

        String op0 = null;
        String op1 = null;
        String op2 = null;
        String op3 = null;

        Operand2[] operands = this.instruction.operands;

        if (operands.length >= 1) {
            op0 = formatOperand(operands[0]);
            if (sizeNeeded[0]) {
                op0 = sizeKeyword(operands[0]) + op0;
            }
        }

        if (operands.length >= 2) {
            op1 = formatOperand(operands[1]);
            if (sizeNeeded[1]) {
                op1 = sizeKeyword(operands[1]) + op1;
            }
        }

        if (operands.length >= 3) {
            op2 = formatOperand(operands[2]);
            if (sizeNeeded[2]) {
                op2 = sizeKeyword(operands[2]) + op2;
            }
        }

        // A fourth operand never gets a size keyword.
        if (operands.length >= 4) {
            op3 = formatOperand(operands[3]);
        }

        // Operand arrays longer than four throw.
        if (operands.length == 4) {
            return new AsmLine(this.instruction.address, this.instruction.length, insn,
                    new String[] { op0, op1, op2, op3 });
        } else if (operands.length == 3) {
            return new AsmLine(this.instruction.address, this.instruction.length, insn,
                    new String[] { op0, op1, op2 });
        } else if (operands.length == 2) {
            return new AsmLine(this.instruction.address, this.instruction.length, insn,
                    new String[] { op0, op1 });
        } else if (operands.length == 1) {
            return new AsmLine(this.instruction.address, this.instruction.length, insn,
                    new String[] { op0 });
        } else if (operands.length == 0) {
            return new AsmLine(this.instruction.address, this.instruction.length, insn, new String[0]);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * A null type yields placeholder text instead of failing; registers print by name; other types
     * go to the matching append hook, and unknown types throw.
     */
    protected String formatOperand(Operand2 operand) {
        if (operand.type == null) {
            return "UNKNOWN - AVX?";
        }
        else if (operand.type == OperandType3.OP_REG) {
            return operand.base;
        } else {
            assert !operand.reloc || operand.type == OperandType3.OP_IMM || operand.type == OperandType3.OP_MEM;

            StringBuilder sb = new StringBuilder();

            if (operand.type == OperandType3.OP_MEM) {
                appendMemory(operand, sb);
            } else if (operand.type == OperandType3.OP_IMM) {
                appendImmediate(operand, sb);
            } else if (operand.type == OperandType3.OP_CONST) {
                appendConst(operand, sb);
            } else if (operand.type == OperandType3.OP_JIMM) {
                appendRelative(operand, sb);
            } else if (operand.type == OperandType3.OP_PTR) {
                appendPointer(operand, sb);
            } else {
                throw new RuntimeException("Unknown type " + operand.type);
            }

            return sb.toString();
        }
    }

    private void appendPointer(Operand2 operand, StringBuilder sb) {
        String label;
        // Size 32 is labelled word and 48 dword, e.g. size 48 with segment 0x8 and offset 0x1000
        // gives "dword 0x8:0x1000"; the segment is cut to 16 bits, and other sizes throw.
        if (operand.size == 32) {
            label = "word ";
        } else if (operand.size == 48) {
            label = "dword ";
        } else {
            throw new RuntimeException();
        }

        sb.append(String.format("%s0x%x:0x%x", label, operand.pointer.segment & 0xffffL, operand.pointer.offset));
    }

    protected void appendRelative(Operand2 operand, StringBuilder sb) {
        // absolute target: address of the next instruction plus the relative value
        long addr = instruction.address + instruction.length + operand.value;
        // Below a 64-bit operand size the target wraps to 32 bits, e.g. address 0x1000, length 5
        // and value -0x10 give 0xff5.
        if (instruction.operandSize < 64) {
            addr &= 0xffffffffL;
        }
        sb.append(String.format("0x%x", addr));
    }

    protected void appendConst(Operand2 operand, StringBuilder sb) {
        sb.append(String.format("%d", operand.value));
    }

    protected void appendImmediate(Operand2 operand, StringBuilder sb) {
        long value = operand.value;

        // Masks to the operand size so negative values print at their unsigned width, e.g. -1 at
        // 16 bits prints 0xffff.
        if (instruction.operandSize < 64) {
            value = value & ((1L << instruction.operandSize) - 1);
        }

        sb.append(String.format("0x%x", value));
    }

    protected void appendMemory(Operand2 operand, StringBuilder sb) {
        // The explicit segment, if any, goes inside the brackets, and no size word is passed.
        appendMemoryOperand(operand, sb, "", this.instruction.prefixes.segmentName != null ?
                this.instruction.prefixes.segmentName + ":" : "", "");
    }

    /**
     * Builds sizeWord[segName base+index*scale±disp scoffle]; displacement holds the displacement
     * width in bits, while the displacement itself is in value.
     */
    protected void appendMemoryOperand(Operand2 operand, StringBuilder sb, String sizeWord, String segName, String scoffle) {
        sb.append(sizeWord);
        sb.append("[");
        sb.append(segName);

        boolean first = true;

        if (operand.base != null) {
            sb.append(operand.base);
            first = false;
        }

        if (operand.index != null) {
            if (!first) {
                sb.append("+");
            }

            sb.append(operand.index);
            first = false;
        }

        if (operand.scale != 0) {
            sb.append("*").append(operand.scale);
        }

        // Any width other than 8, 16, 32 or 64 means no displacement is printed.
        if (operand.displacement == 8
                || operand.displacement == 16
                || operand.displacement == 32
                || operand.displacement == 64) {
            // A negative displacement after a register prints as a subtraction, e.g. ebx, esi,
            // scale 4 and value -4 give "[ebx+esi*4-0x4]".
            if ((operand.value < 0 && (operand.base != null || operand.index != null))) {
                sb.append("-").append(String.format("0x%x", -operand.value));
            } else if (operand.value != 0 || first) {
                if (!first) {
                    sb.append("+");
                }

                long disp = operand.value;
                if (operand.displacement != 64) {
                    disp = disp & ((1L << operand.displacement) - 1);
                }

                sb.append(String.format("0x%x", disp));
            }
        }

        sb.append(scoffle);

        sb.append("]");
    }

    /**
     * Checks every operand, unlike Instruction2.hasMemoryOperand, which looks at only the first
     * two.
     */
    public boolean hasMemoryOperand() {
        for (Operand2 op : this.instruction.operands) {
            if (op.type == OperandType3.OP_MEM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyword from the operand size in bits; an unlisted size throws.
     */
    protected String sizeKeyword(Operand2 operand) {
        switch (operand.size) {
            case 0:
                return "";
            case 8:
                return "byte ";
            case 16:
                return "word ";
            case 32:
                return "dword ";
            case 64:
                return "qword ";
            case 80:
                return "tword ";
            case 128:
                return "oword ";
            case 256:
                return "yword ";
            default:
                throw new RuntimeException("Unknown size " + operand.size + " in " + operand);
        }
    }
}
