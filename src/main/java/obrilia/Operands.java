package obrilia;

/**
 * The empty operand slot of the opcode table, and the width of an x86 register operand as the
 * macro rules write it (general, segment and the scratch registers tp/etp/qtp ...).
 */
public final class Operands {

    public static final Operand OP_NONE = new Operand(OpType.OP_NONE);

    private static final OperandFormatter REGISTERS = new OperandFormatter(OperandSize.Quad, OperandSize.Quad);

    private Operands() {
    }

    /**
     * Size in bytes of a register operand; memory operands carry their size in the mnemonic
     * ("l.mov") instead and are rejected here.
     */
    public static int sizeOf(String operand) {
        if (!REGISTERS.isKnownRegister(operand)) {
            throw new RuntimeException("Operand '" + operand + "' has no size of its own");
        }
        return REGISTERS.getRegisterSize(operand);
    }
}
