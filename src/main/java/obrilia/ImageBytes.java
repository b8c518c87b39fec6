package obrilia;

/**
 * The x86 register set as the macro rules of IntelMacroTable ask about it: register names at a
 * size, the scratch registers by role, and the widths of the mode. Everything is answered by the
 * OperandFormatter tables.
 */
public class ImageBytes extends OperandFormatter {

    public ImageBytes(OperandSize mode, OperandSize defaultMode) {
        super(mode, defaultMode);
    }

    /** The register of that family at the given width: ("cx", Long) gives ecx, ("tp", Long) etp. */
    public String formatRegister(String register, OperandSize width) {
        return getRegisterOfMode(register, width);
    }

    /** The scratch register of that role and size in bytes: (PUBLIC_1, 4) gives etp. */
    public String formatRegister(ReturnRegister role, int size) {
        return getScratchRegister(role, size);
    }

    public String registerName(String register, int size) {
        return getRegisterOfSize(register, size);
    }

    public String getRegister(ReturnRegister role, int size) {
        return getScratchRegister(role, size);
    }

    public String getRegister(String register, int size) {
        return getRegisterOfSize(register, size);
    }

    public String getRegister(String register, OperandSize width) {
        return getRegisterOfMode(register, width);
    }

    public String tempRegister(ReturnRegister role, int size) {
        return getScratchRegister(role, size);
    }

    public String nameFor(ReturnRegister role, int size) {
        return getScratchRegister(role, size);
    }

    public String resize(String register, int size) {
        return getRegisterOfSize(register, size);
    }

    public boolean isRegister(String name) {
        return isKnownRegister(name);
    }

    public boolean isRegisterOperand(String name) {
        return isKnownRegister(name);
    }

    /** A memory operand, such as ds:[ebx+0x4], as opposed to a register or an immediate. */
    public boolean isMemory(String operand) {
        return operand.endsWith("]");
    }

    public int sizeOf(String register) {
        return getRegisterSize(register);
    }

    public int registerSize(String register) {
        return getRegisterSize(register);
    }

    public boolean is16Bit(String register) {
        return getRegisterSize(register) == 2;
    }

    /**
     * 64-bit code, whose 32-bit registers are the low halves of 64-bit ones: a write to one clears
     * the upper half (CmovRule and NopRule ask this).
     */
    public boolean is64Bit() {
        return getDefaultMode() == OperandSize.Quad;
    }

    /** The variable of a register, sized like the register. */
    public Register find(String register) {
        Register r = new Register(getSuffix(register));
        r.setPrimitiveSize(getRegisterSize(register));
        return r;
    }

    /** Width of a pushed return address and of the count register: the register width. */
    public OperandSize getPointerSize() {
        return getDefaultMode();
    }

    public OperandSize defaultWidth() {
        return getDefaultMode();
    }

    /** Width of the scratch registers that hold addresses, such as evp. */
    public OperandSize scratchWidth() {
        return getMode();
    }
}
