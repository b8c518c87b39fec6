package obrilia.jarmo.arm64;

// One decoded instruction: its address, mnemonic and up to five operands, filled in by
// ArmDisasmDecoder. key records the mask and value of the pattern that matched.
public class AsmStatement {
    public final long address;
    public String opcode;
    public String key;
    public String arg1;
    public String arg2;
    public String arg3;
    public String arg4;
    public String arg5;

    public AsmStatement(long address) {
        this.address = address;
    }

    /**
     * Marks the word as no known instruction. Operands a leaf may have set are dropped, and the raw
     * word is kept as the one operand, as objdump shows it (.inst 0x...).
     */
    public void markAsUnknown(int opcode32Bit) {
        opcode = ".inst";
        key = null;
        arg1 = String.format("0x%08x", opcode32Bit);
        arg2 = null;
        arg3 = null;
        arg4 = null;
        arg5 = null;
    }

    /**
     * Returns the mnemonic, then the operands that are set, joined by commas without spaces, e.g.
     * "ADD X0,X1,#0x1".
     */
    public String format() {
        StringBuilder sb = new StringBuilder(opcode);
        String sep = " ";
        for (String arg : new String[] {arg1, arg2, arg3, arg4, arg5}) {
            if (arg != null) {
                sb.append(sep).append(arg);
                sep = ",";
            }
        }
        return sb.toString();
    }
}
