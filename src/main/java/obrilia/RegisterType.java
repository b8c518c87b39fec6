package obrilia;

public enum RegisterType {
    /**
     * Sizes are in bytes. Reg_High is kept apart from Reg_1 so a plain byte request never yields
     * ah.
     */
    Reg_Flag(1, RegisterKind.Flag), // f
    Reg_High(1, RegisterKind.Int),  // h
    Reg_1(1, RegisterKind.Int),     // l
    Reg_2(2, RegisterKind.Int),     // x,p
    Reg_4(4, RegisterKind.Int),     // e
    Reg_8(8, RegisterKind.Int),     // q
    Reg_Float_4(4, RegisterKind.Float), // fpu_tmp_s
    Reg_Float_8(8, RegisterKind.Float), // fpu_tmp_d
    Reg_Float_10(10, RegisterKind.Float), // st0,..  fpu_tmp_e
    // AArch64: w and x registers, wsp and sp, and the internal registers the rewriters write.
    Int4(4, RegisterKind.Int),
    Int8(8, RegisterKind.Int),
    Sp4(4, RegisterKind.Int),
    Sp8(8, RegisterKind.Int),
    Internal4(4, RegisterKind.Int),
    Internal8(8, RegisterKind.Int),
    ;

    private final int size;
    private final RegisterKind kind;

    RegisterType(int size, RegisterKind kind) {
        this.size = size;
        this.kind = kind;
    }

    public int getSize() {
        return size;
    }

    public boolean isFlag() {
        return kind == RegisterKind.Flag;
    }

    public boolean isFloat() {
        return kind == RegisterKind.Float;
    }
}
