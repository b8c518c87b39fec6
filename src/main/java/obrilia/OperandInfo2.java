/*
 * Describes one decoded FPU operand: its form, how many stack pops follow, and for memory forms
 * its size, type name and conversion macro names. Objects are built only through the static
 * factories; the int and float factories fill their own fields, and the other three forms carry
 * only the pop count. Handlers branch on type and call emitPops after emitting the operation.
 */
package obrilia;

class OperandInfo2 {
    public final OperandType2 type;

    // how many elements to pop _after_ the expression is computed

    public final int pops;

    // for ints
    public int intSize;
    public String intTypeName;

    // for floats
    public int floatSize;
    public String floatTypeName;

    // for floats(!=10) and ints
    public String extendedName;
    public String extendedAliasName;

    private OperandInfo2(OperandType2 type, int pops) {
        this.type=type;
        this.pops = pops;
    }

    /**
     * For intSize 4, the name is "_extendedFromInt32" and the alias is "_extendedToInt32".
     */
    public static OperandInfo2 createIntOperand (int intSize, int pops, OperandFormatter registers) {
        OperandInfo2 oi = new OperandInfo2(OperandType2.SingleOperand_Int, pops);

        oi.intSize = intSize;
        oi.intTypeName = registers.registerName(ReturnRegister.PUBLIC_1, intSize);

        oi.extendedName = "_extendedFromInt" + 8*intSize;
        oi.extendedAliasName = oi.extendedName.replace("From", "To");

        return oi;
    }

    /**
     * For floatSize 8, the names are "_extendedFromFloat64" and "_extendedToFloat64"; a 10-byte
     * float leaves both null because it is already extended.
     */
    public static OperandInfo2 createFloatOperand (int floatSize, int pops, OperandFormatter registers) {
        OperandInfo2 oi = new OperandInfo2(OperandType2.SingleOperand_Float, pops);

        oi.floatSize = floatSize;
        oi.floatTypeName = registers.registerName(ReturnRegister.FLOAT, floatSize);

        if (floatSize != 10) {
            oi.extendedName = "_extendedFromFloat" + 8 * floatSize;
            oi.extendedAliasName = oi.extendedName.replace("From", "To");
        }

        return oi;
    }

    public static OperandInfo2 noOperand (int pops) {
        return new OperandInfo2(OperandType2.NoOperand, pops);
    }
    public static OperandInfo2 registerOperand (int pops) {
        return new OperandInfo2(OperandType2.SingleOperand_Register, pops);
    }
    public static OperandInfo2 twoOperands (int pops) {
        return new OperandInfo2(OperandType2.TwoOperands, pops);
    }

    /**
     * The assertion holds any pop count above 1 invalid, so fcompp-style variants must not reach
     * this method with 2.
     */
    public boolean needsPop() {
        // for now the only pops supported are 0 or 1
        assert pops==0 || pops==1;

        return pops > 0;
    }

    /**
     * Emits one fpop per counted pop; a count of zero emits nothing.
     */
    public void emitPops (PreparedLines result) {
        for (int i = 0; i < pops; i++)
            result.addLines("fpop");
    }
}
