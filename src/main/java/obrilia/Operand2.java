/*
 * Holds one operand's kind, register, size in bits and value, plus memory parts and a far pointer,
 * for InstructionFormatter to print.
 */
package obrilia;

public class Operand2 {
    final Instruction2 insn;

    OperandType3 type;
    String base;
    int size;

    long value;

    FarPointer pointer;

    String index;
    /**
     * The displacement width in bits, where only 8, 16, 32 and 64 get printed; the displacement
     * value itself lives in value.
     */
    long displacement;
    long scale;
    int immStart;
    int disStart;

    public boolean reloc;

    public Operand2(Instruction2 insn) {
        this.insn = insn;
    }

    /**
     * Labels differ from the field names, e.g. value prints as lval.
     */
    @Override
    public String toString() {
        return "Operand{" +
                "type=" + type +
                ", base='" + base + '\'' +
                ", size=" + size +
                ", lval=" + value +
                ", ptr=" + pointer +
                ", index='" + index + '\'' +
                ", offset=" + displacement +
                ", scale=" + scale +
                ", imm_start=" + immStart +
                ", dis_start=" + disStart +
                ", isReloc=" + reloc +
                '}';
    }

    /**
     * True only for register operands whose name is in Operand.knownRegisters.
     */
    public boolean isKnownRegister() {
        return type == OperandType3.OP_REG && Operand.knownRegisters.contains(base);
    }
}
