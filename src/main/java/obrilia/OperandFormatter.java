/*
 * Builds, for one default operand size, a table of x86 register names with their types: general,
 * segment, flag, control, FPU and scratch registers. It also builds a map that links the
 * differently sized views of one register. The constructor runs initRegisters once, which fills
 * registersByName, gives each register a variable-name suffix, fills aliases through addAliases
 * and sets registerOrder. Every query reads these tables afterwards. Queries give sizes and types
 * for names, translate a register into its alias of another size, map scratch roles to fixed
 * names, and resolve Register objects back to a table entry through their suffix.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Known registers, their types and variable suffixes, and the aliases between
 *  registers of different sizes (e.g. eax, ax, al, ah).
 */
public class OperandFormatter {
    /**
     * Only getMode and is64Bit read this; the register table is built from defaultMode.
     */
    private final OperandSize mode;
    private final OperandSize defaultMode;
    /**
     * Holds six 32-bit names whose list positions decide sortByRegisterOrder.
     */
    private List registerOrder;
    /**
     * Maps (register name, wanted type) to the name of the same register at that type. Each link
     * is stored in both directions.
     */
    private Map<RegisterKey, String> aliases;
    /**
     * Maps each name added in initRegisters to its RegisterInfo. Lookups of unknown names give
     * null here.
     */
    private Map registersByName;

    /**
     * Three scratch families t, u and v come in byte, word, dword and qword forms.
     * getScratchRegister hands them to PUBLIC_1, PUBLIC_2 and PUBLIC_3, and the tuv loop in
     * initRegisters links the four sizes of each family.
     */
    private static final String TMP_A_BYTE = "tl";
    private static final String TMP_B_BYTE = "ul";
    private static final String TMP_C_BYTE = "vl";
    private static final String TMP_A_WORD = "tp";
    private static final String TMP_B_WORD = "up";
    private static final String TMP_C_WORD = "vp";
    private static final String TMP_A_DWORD = "etp";
    private static final String TMP_B_DWORD = "eup";
    private static final String TMP_C_DWORD = "evp";
    private static final String TMP_A_QWORD = "qtp";
    private static final String TMP_B_QWORD = "qup";
    private static final String TMP_C_QWORD = "qvp";

    /**
     * These scratch floats are 4, 8 and 10 bytes wide, matching the FLOAT sizes getScratchRegister
     * accepts.
     */
    private static final String FPU_TMP_SINGLE = "fpu_tmp_s";
    private static final String FPU_TMP_DOUBLE = "fpu_tmp_d";
    private static final String FPU_TMP_EXTENDED = "fpu_tmp_e";
    private static final String FPU_TMP_REG = "fpu_tmp_reg";

    /**
     * Registered in initRegisters as a temporary flag register.
     */
    public static final String FLAGS_REG = "wf";

    public OperandFormatter(OperandSize mode, OperandSize defaultMode) {
        this.mode = mode;
        this.defaultMode = defaultMode;
        initRegisters(defaultMode);
    }

    /**
     * The name must split at ':' into exactly two parts, each a known register, so "dx:ax" is true
     * and "dx:ax:bx" is false.
     */
    public boolean isRegisterPair(String name) {
        String[] split = StringUtil2.split(name, ':');
        if (split.length != 2)
            return false;

        return isKnownRegister(split[0]) && isKnownRegister(split[1]);
    }

    public boolean isKnownRegister(String name) {
        return registersByName.containsKey(name);
    }

    public boolean isValidRegister(String name) {
        return isKnownRegister(name);
    }

    /**
     * Goes through the aliases of "ax": 2 gives "ax" and 1 gives "al". Size 4 works only with a
     * Long or Quad default mode, and size 8 only with Quad; otherwise getRegisterOfType throws.
     */
    public String accumulatorOfSize(int size) {
        return getRegisterOfSize("ax", size);
    }

    /**
     * Resolves through getInfo, so the Register's base name must match a suffix from
     * initRegisters.
     */
    public String getRegisterName(Register register) {
        RegisterInfo registerInfo = getInfo(register);
        return registerInfo.name;
    }

    /**
     * An unknown name fails the assertion, or throws NullPointerException when assertions are
     * disabled.
     */
    public boolean isSegmentRegister(String register) {
        RegisterInfo registerInfo = (RegisterInfo) registersByName.get(register);
        assert registerInfo != null : "Register '" + register + "' is unknown";
        return registerInfo.segment;
    }

    /**
     * Returns the map's own key set, so changes to it reach registersByName.
     */
    public Set<String> getRegisterNames() {
        return registersByName.keySet();
    }

    /**
     * An unknown name throws NullPointerException.
     */
    public int getRegisterSize(String register) {
        return ((RegisterInfo) registersByName.get(register)).type.getSize();
    }

    public RegisterType getRegisterType(String register) {
        return ((RegisterInfo) registersByName.get(register)).type;
    }

    /**
     * Low and high byte registers both count, and an unknown name gives false.
     */
    public boolean isByteRegister(String regName) {
        RegisterInfo registerInfo = (RegisterInfo) registersByName.get(regName);
        return registerInfo != null && (registerInfo.type == RegisterType.Reg_1 || registerInfo.type == RegisterType.Reg_High);
    }

    public boolean isWordRegister(String regName) {
        RegisterInfo registerInfo = (RegisterInfo) registersByName.get(regName);
        return registerInfo != null && (registerInfo.type == RegisterType.Reg_2);
    }

    /**
     * Returns null when the register has no alias of that type.
     */
    @Nullable
    public String findRegisterOfType(Register register, RegisterType type) {
        RegisterInfo info = getInfo(register);
        return findAliasOfType(info.name, type);
    }

    /**
     * On a miss, prints every alias to standard output in the order of the keys' toString before
     * throwing, so the failing lookup can be checked against the whole table.
     */
    public String getRegisterOfType(String register, RegisterType type) {
        String r = findAliasOfType(register, type);
        if (r == null) {
            ArrayList<RegisterKey> keys = new ArrayList<>(aliases.keySet());
            keys.sort(Comparator.comparing(key -> key.toString()));
            for (RegisterKey key : keys) {
                System.out.printf("  %-5s %-5s -> %-5s\n", key.name, key.type, aliases.get(key));
            }
            throw new RuntimeException("Failed to find a register of type " + type + " based from register " + register);
        }
        return r;
    }

    /**
     * An unknown source throws, a register already of the wanted type is returned as is, and a
     * missing link gives null.
     */
    @Nullable
    public String findAliasOfType(String register, RegisterType type) {
        RegisterInfo info = (RegisterInfo) registersByName.get(register);
        if (info == null)
            throw new RuntimeException("Failed to find a register named " + register);

        if (info.type == type)
            return register;

        String name = (String) aliases.get(new RegisterKey(register, type));
        if (name == null)
            return null;

        // Stops an alias from being returned unless it names a register in this table.
        if (!registersByName.containsKey(name))
            throw new RuntimeException("The register " + name + " isn't known. orig-register=" + register + " target=" + type);

        return name;
    }

    public String getRegisterOfMode(String register, OperandSize size) {
        return getRegisterOfSize(register, size.getBytes());
    }

    /**
     * Size 1 always maps to the low byte type, never to the high byte type. Any size other than 1,
     * 2, 4 or 8, such as 10, throws with no message.
     */
    public String getRegisterOfSize(String register, int size) {
        RegisterType type;

        if (size == 1)
            type = RegisterType.Reg_1;
        else if (size == 2)
            type = RegisterType.Reg_2;
        else if (size == 4)
            type = RegisterType.Reg_4;
        else if (size == 8)
            type = RegisterType.Reg_8;
        else
            throw new RuntimeException();

        return getRegisterOfType(register, type);
    }

    /** Get suffix for the register variable name. */
    public String getSuffix(String register) {
        // The suffix set in initRegisters; an unknown name throws NullPointerException.
        return ((RegisterInfo) registersByName.get(register)).suffix;
    }

    public RegisterType getRegisterType(Register register) {
        return getInfo(register).type;
    }

    public OperandSize getDefaultMode() {
        return defaultMode;
    }

    /** Sort in-place: Sort by register importance (not alphabetically). */
    public void sortByRegisterOrder(List<String> registers) {
        // indexOf gives -1 for unlisted names, so they sort ahead of the listed ones and, since
        // List.sort is stable, keep their relative order: ["ecx","tl","eax"] becomes
        // ["tl","eax","ecx"].
        registers.sort(Comparator.comparing(name -> registerOrder.indexOf(name)));
    }

    /**
     * PUBLIC_1, PUBLIC_2 and PUBLIC_3 take sizes 1, 2, 4 and 8, CALL_RESULT only size 4, and FLOAT
     * sizes 4, 8 and 10. For example, (PUBLIC_2, 4) gives "eup". Any other pair throws.
     */
    public String getScratchRegister(ReturnRegister target, int size) {
        if (target == ReturnRegister.PUBLIC_1 && size == 1)
            return TMP_A_BYTE;
        if (target == ReturnRegister.PUBLIC_1 && size == 2)
            return TMP_A_WORD;
        if (target == ReturnRegister.PUBLIC_1 && size == 4)
            return TMP_A_DWORD;
        if (target == ReturnRegister.PUBLIC_1 && size == 8)
            return TMP_A_QWORD;

        if (target == ReturnRegister.PUBLIC_2 && size == 1)
            return TMP_B_BYTE;
        if (target == ReturnRegister.PUBLIC_2 && size == 2)
            return TMP_B_WORD;
        if (target == ReturnRegister.PUBLIC_2 && size == 4)
            return TMP_B_DWORD;
        if (target == ReturnRegister.PUBLIC_2 && size == 8)
            return TMP_B_QWORD;

        if (target == ReturnRegister.PUBLIC_3 && size == 1)
            return TMP_C_BYTE;
        if (target == ReturnRegister.PUBLIC_3 && size == 2)
            return TMP_C_WORD;
        if (target == ReturnRegister.PUBLIC_3 && size == 4)
            return TMP_C_DWORD;
        if (target == ReturnRegister.PUBLIC_3 && size == 8)
            return TMP_C_QWORD;

        // Gives the same name as PUBLIC_3 at size 4.
        if (target == ReturnRegister.CALL_RESULT && size == 4)
            return TMP_C_DWORD;

        if (target == ReturnRegister.FLOAT && size == 4)
            return FPU_TMP_SINGLE;
        if (target == ReturnRegister.FLOAT && size == 8)
            return FPU_TMP_DOUBLE;
        if (target == ReturnRegister.FLOAT && size == 10)
            return FPU_TMP_EXTENDED;

        throw new RuntimeException("reg=" + target + " size=" + size);
    }

    /**
     * Same result as getScratchRegister.
     */
    public String registerName(ReturnRegister target, int size) {
        return getScratchRegister(target, size);
    }

    /**
     * Trailing digits are stripped before the suffix search, so a base name and that name followed
     * by any digits resolve to one register.
     */
    private RegisterInfo getInfo(Register register) {
        String name = register.getBaseName();
        while (Character.isDigit(name.charAt(name.length() - 1))) {
            name = name.substring(0, name.length() - 1);
        }
        return findInfoBySuffix(name);
    }

    /**
     * Scans every register for a suffix match, and throws if none matches. eflags_ registers use
     * their full name as suffix.
     */
    private RegisterInfo findInfoBySuffix(String suffix) {
        Collection<RegisterInfo> values = registersByName.values();
        for (RegisterInfo info: values) {
            if (suffix.equals(info.suffix)) {
                return info;
            }
        }
        throw new RuntimeException("Can not find register with suffix '" + suffix + '\'');
    }

    /**
     * Temporary registers never count. When defaultMode.getBytes() is 4, eax and cr0 count but ax
     * and etp do not.
     */
    public boolean isNativeSizeRegister(String register) {
        RegisterInfo info = (RegisterInfo) registersByName.get(register);
        return info != null && !info.temp && info.type.getSize() == defaultMode.getBytes();
    }

    public boolean isTempRegister(Register register) {
        RegisterInfo info = getInfo(register);
        return info.temp;
    }

    public OperandSize getMode() {
        return mode;
    }

    /**
     * Tests mode, not the defaultMode the table was built from.
     */
    public boolean is64Bit() {
        return mode == OperandSize.Quad;
    }

    /**
     * Suffixes come from each register's position in regs. Inserting or reordering an entry
     * therefore changes the suffix of every register after it.
     */
    private void initRegisters(OperandSize mode) {

        List<RegisterInfo> regs = new ArrayList<>();

        // 32-bit general registers exist only in Long and Quad modes.
        if (mode == OperandSize.Long || mode == OperandSize.Quad) {
            // 32-bit general purpose registers
            regs.add(new RegisterInfo("eax", RegisterType.Reg_4));
            regs.add(new RegisterInfo("ebx", RegisterType.Reg_4));
            regs.add(new RegisterInfo("ecx", RegisterType.Reg_4));
            regs.add(new RegisterInfo("edx", RegisterType.Reg_4));
            regs.add(new RegisterInfo("esi", RegisterType.Reg_4));
            regs.add(new RegisterInfo("edi", RegisterType.Reg_4));
            regs.add(new RegisterInfo("ebp", RegisterType.Reg_4));
            regs.add(new RegisterInfo("esp", RegisterType.Reg_4));
        }
        // The dword scratch registers are added in every mode, Word included.
        regs.add(new RegisterInfo(TMP_A_DWORD, RegisterType.Reg_4, false, true));
        regs.add(new RegisterInfo(TMP_B_DWORD, RegisterType.Reg_4, false, true));
        regs.add(new RegisterInfo(TMP_C_DWORD, RegisterType.Reg_4, false, true));

        // 16-bit registers
        regs.add(new RegisterInfo("ax", RegisterType.Reg_2));
        regs.add(new RegisterInfo("bx", RegisterType.Reg_2));
        regs.add(new RegisterInfo("cx", RegisterType.Reg_2));
        regs.add(new RegisterInfo("dx", RegisterType.Reg_2));
        regs.add(new RegisterInfo("si", RegisterType.Reg_2));
        regs.add(new RegisterInfo("di", RegisterType.Reg_2));
        regs.add(new RegisterInfo("bp", RegisterType.Reg_2));
        regs.add(new RegisterInfo("sp", RegisterType.Reg_2));
        regs.add(new RegisterInfo(TMP_A_WORD, RegisterType.Reg_2, false, true));
        regs.add(new RegisterInfo(TMP_B_WORD, RegisterType.Reg_2, false, true));
        regs.add(new RegisterInfo(TMP_C_WORD, RegisterType.Reg_2, false, true));

        regs.add(new RegisterInfo("ah", RegisterType.Reg_High));     // eax:15:8
        regs.add(new RegisterInfo("bh", RegisterType.Reg_High));     // ebx:15:8
        regs.add(new RegisterInfo("ch", RegisterType.Reg_High));     // ecx:15:8
        regs.add(new RegisterInfo("dh", RegisterType.Reg_High));     // edx:15:8
        regs.add(new RegisterInfo("al", RegisterType.Reg_1));        // eax:7:0
        regs.add(new RegisterInfo("bl", RegisterType.Reg_1));        // ebx:7:0
        regs.add(new RegisterInfo("cl", RegisterType.Reg_1));        // ecx:7:0
        regs.add(new RegisterInfo("dl", RegisterType.Reg_1));        // edx:7:0
        regs.add(new RegisterInfo(TMP_A_BYTE, RegisterType.Reg_1, false, true));
        regs.add(new RegisterInfo(TMP_B_BYTE, RegisterType.Reg_1, false, true));
        regs.add(new RegisterInfo(TMP_C_BYTE, RegisterType.Reg_1, false, true));

        // Segment registers
        regs.add(new RegisterInfo("cs", RegisterType.Reg_2, true, false));
        regs.add(new RegisterInfo("ss", RegisterType.Reg_2, true, false));
        regs.add(new RegisterInfo("ds", RegisterType.Reg_2, true, false));
        regs.add(new RegisterInfo("es", RegisterType.Reg_2, true, false));
        regs.add(new RegisterInfo("fs", RegisterType.Reg_2, true, false));
        regs.add(new RegisterInfo("gs", RegisterType.Reg_2, true, false));

        regs.add(new RegisterInfo("eflags_cf", RegisterType.Reg_Flag)); // Carry Flag
        regs.add(new RegisterInfo("eflags_pf", RegisterType.Reg_Flag)); // Parity Flag
        regs.add(new RegisterInfo("eflags_af", RegisterType.Reg_Flag)); // Adjust Flag
        regs.add(new RegisterInfo("eflags_zf", RegisterType.Reg_Flag)); // Zero Flag
        regs.add(new RegisterInfo("eflags_sf", RegisterType.Reg_Flag)); // Sign Flag
        regs.add(new RegisterInfo("eflags_if", RegisterType.Reg_Flag)); // Interrupt Flag
        regs.add(new RegisterInfo("eflags_df", RegisterType.Reg_Flag)); // Direction Flag
        regs.add(new RegisterInfo("eflags_of", RegisterType.Reg_Flag)); // Overflow Flag

        // Temporary flag register
        regs.add(new RegisterInfo(FLAGS_REG, RegisterType.Reg_Flag, false, true)); // wf

        // Control, debug and test registers
        for (int i=0; i<8; i++) {
            // The control, debug and test registers are interleaved, adding 24 registers in all.
            regs.add(new RegisterInfo("cr" + i, RegisterType.Reg_4));
            regs.add(new RegisterInfo("dr" + i, RegisterType.Reg_4));
            regs.add(new RegisterInfo("tr" + i, RegisterType.Reg_4));
        }

        // Temporary source operands
        regs.add(new RegisterInfo("tmpsrc0_1", RegisterType.Reg_1)); // ubyte
        regs.add(new RegisterInfo("tmpsrc0_2", RegisterType.Reg_2)); // ushort
        regs.add(new RegisterInfo("tmpsrc0_4", RegisterType.Reg_4)); // uint
        regs.add(new RegisterInfo("tmpsrc1_1", RegisterType.Reg_1)); // ubyte
        regs.add(new RegisterInfo("tmpsrc1_2", RegisterType.Reg_2)); // ushort
        regs.add(new RegisterInfo("tmpsrc1_4", RegisterType.Reg_4)); // uint

        // FPU stack of 8 cells (each 80 bits)
        regs.add(new RegisterInfo("st0", RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo("st1", RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo("st2", RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo("st3", RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo("st4", RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo("st5", RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo("st6", RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo("st7", RegisterType.Reg_Float_10));

        // FPU control word (rounding mode etc.)
        regs.add(new RegisterInfo("fpu_cw", RegisterType.Reg_2));

        // FPU stack slot usage
        regs.add(new RegisterInfo("fpu_used", RegisterType.Reg_1));

        // FPU temporary registers
        regs.add(new RegisterInfo(FPU_TMP_SINGLE, RegisterType.Reg_Float_4));
        regs.add(new RegisterInfo(FPU_TMP_DOUBLE, RegisterType.Reg_Float_8));
        regs.add(new RegisterInfo(FPU_TMP_EXTENDED, RegisterType.Reg_Float_10));
        regs.add(new RegisterInfo(FPU_TMP_REG, RegisterType.Reg_Float_10));

        // FPU status word condition flags
        regs.add(new RegisterInfo("fpu_sw_c0", RegisterType.Reg_Flag));
        regs.add(new RegisterInfo("fpu_sw_c1", RegisterType.Reg_Flag));
        regs.add(new RegisterInfo("fpu_sw_c2", RegisterType.Reg_Flag));
        regs.add(new RegisterInfo("fpu_sw_c3", RegisterType.Reg_Flag));

        regs.add(new RegisterInfo(TMP_A_QWORD, RegisterType.Reg_8, false, true));
        regs.add(new RegisterInfo(TMP_B_QWORD, RegisterType.Reg_8, false, true));
        regs.add(new RegisterInfo(TMP_C_QWORD, RegisterType.Reg_8, false, true));

        // The 64-bit registers, r8 to r15 with their d, w and b forms, and the four new low byte
        // registers exist only in Quad mode.
        if (mode == OperandSize.Quad) {
            regs.add(new RegisterInfo("rax", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rbx", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rcx", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rdx", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rsi", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rdi", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rbp", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rsp", RegisterType.Reg_8));
            regs.add(new RegisterInfo("rip", RegisterType.Reg_8));

            for (int i=8; i<16; i++) {
                regs.add(new RegisterInfo("r" + i, RegisterType.Reg_8));
                regs.add(new RegisterInfo("r" + i + "d", RegisterType.Reg_4));
                regs.add(new RegisterInfo("r" + i + "w", RegisterType.Reg_2));
                regs.add(new RegisterInfo("r" + i + "b", RegisterType.Reg_1));
            }

            regs.add(new RegisterInfo("sil", RegisterType.Reg_1));
            regs.add(new RegisterInfo("dil", RegisterType.Reg_1));
            regs.add(new RegisterInfo("bpl", RegisterType.Reg_1));
            regs.add(new RegisterInfo("spl", RegisterType.Reg_1));
        }

        regs.add(new RegisterInfo("tmpsrc0_8", RegisterType.Reg_8)); // ulong
        regs.add(new RegisterInfo("tmpsrc1_8", RegisterType.Reg_8)); // ulong

        // Give each register a suffix used to name variables
        registersByName = new HashMap();
        for (int i=0; i<regs.size(); i++) {
            RegisterInfo info = regs.get(i);
            info.suffix = VariableNames.name(i);
            if (info.name.startsWith("eflags_")) {
                assert info.type == RegisterType.Reg_Flag;
                info.suffix = info.name;
            }
            registersByName.put(info.name, info);
        }

        // Built after registersByName.
        aliases = new HashMap<>();
        final String[] ABCDs = new String[]{"a","b","c","d"};
        // Links rax, eax, ax, al and ah, and likewise for b, c and d. Each register family runs
        // through the same mode checks in addAliases.
        for (String ABCD : ABCDs) {
            addAliases(mode, "r" + ABCD + "x", "e" + ABCD + "x", ABCD + "x", ABCD + "l", ABCD + "h");
        }

        // r8 to r15 have no high byte. Outside Quad, the d, w and b links are still stored even
        // though those names are not in the table.
        for (int i=8; i<16; i++) {
            addAliases(mode, "r" + i, "r" + i + "d", "r" + i + "w", "r" + i + "b", null);
        }
        String[] tuvs = new String[]{"t","u","v"};
        for (String tuv : tuvs) {
            // Links the scratch families, e.g. qtp, etp, tp, tl; etp also in Word mode, where the
            // word multiply puts its product in etp and reads the low half from tp.
            addAliases(mode == OperandSize.Word ? OperandSize.Long : mode, "q" + tuv + "p", "e" + tuv + "p", tuv + "p", tuv + "l", null);
        }
        // The low byte registers (sil, dil, ...) only exist in 64-bit mode.
        String[] VARs = new String[]{"si","di","bp","sp"};
        // hname stays null because these registers have no high byte. In Long mode, for example,
        // getRegisterOfSize("esi", 1) finds no alias and throws.
        for (String VAR : VARs) {
            String qname = "r" + VAR;
            String dname = "e" + VAR;
            String wname = VAR;
            String lname = null;
            String hname = null;
            if (mode == OperandSize.Quad) {
                lname = VAR + "l";
            }
            addAliases(mode, qname, dname, wname, lname, hname);
        }

        // Preferred order used when sorting registers
        registerOrder = new ArrayList<>();
        // Only these 32-bit names are ranked, so every 16-bit, 64-bit or scratch name sorts ahead
        // of them.
        registerOrder.add("eax");
        registerOrder.add("edx");
        registerOrder.add("ebx");
        registerOrder.add("ecx");
        registerOrder.add("esi");
        registerOrder.add("edi");
    }

    /**
     * Stores each link in both directions. Quad mode adds the qword links, Long and Quad add the
     * dword links, and every mode adds the word-to-byte and low-to-high byte links. In Word mode
     * the a family thus gets only ax↔al, ax↔ah and al↔ah. qname, dname and wname must be non-null,
     * and lname must be set whenever hname is.
     */
    private void addAliases(OperandSize mode, String qname, String dname, String wname, @Nullable String lname, @Nullable String hname) {
        if (mode == OperandSize.Quad) {
            // For the a family this maps (rax, Reg_4) to eax and (eax, Reg_8) to rax.
            aliases.put(new RegisterKey(qname, RegisterType.Reg_4), dname);
            aliases.put(new RegisterKey(dname, RegisterType.Reg_8), qname);

            aliases.put(new RegisterKey(qname, RegisterType.Reg_2), wname);
            aliases.put(new RegisterKey(wname, RegisterType.Reg_8), qname);

            if (lname != null) {
                aliases.put(new RegisterKey(qname, RegisterType.Reg_1), lname);
                aliases.put(new RegisterKey(lname, RegisterType.Reg_8), qname);
            }

            if (hname != null) {
                aliases.put(new RegisterKey(qname, RegisterType.Reg_High), hname);
                aliases.put(new RegisterKey(hname, RegisterType.Reg_8), qname);
            }
        }

        if (mode == OperandSize.Long || mode == OperandSize.Quad) {
            aliases.put(new RegisterKey(dname, RegisterType.Reg_2), wname);
            aliases.put(new RegisterKey(wname, RegisterType.Reg_4), dname);

            if (lname != null) {
                aliases.put(new RegisterKey(dname, RegisterType.Reg_1), lname);
                aliases.put(new RegisterKey(lname, RegisterType.Reg_4), dname);
            }

            if (hname != null) {
                aliases.put(new RegisterKey(dname, RegisterType.Reg_High), hname);
                aliases.put(new RegisterKey(hname, RegisterType.Reg_4), dname);
            }
        }

        if (lname != null) {
            aliases.put(new RegisterKey(wname, RegisterType.Reg_1), lname);
            aliases.put(new RegisterKey(lname, RegisterType.Reg_2), wname);
        }

        if (hname != null) {
            aliases.put(new RegisterKey(wname, RegisterType.Reg_High), hname);
            aliases.put(new RegisterKey(hname, RegisterType.Reg_2), wname);
            // The low byte is required here because the next two links join the high and low byte
            // directly.
            assert lname != null;

            aliases.put(new RegisterKey(lname, RegisterType.Reg_High), hname);
            aliases.put(new RegisterKey(hname, RegisterType.Reg_1), lname);
        }
    }

    /**
     * Reverses getSuffix by a linear search, and throws when no register has this suffix.
     */
    public String getNameBySuffix(String suffix) {
        RegisterInfo regInfo = findInfoBySuffix(suffix);
        return regInfo.name;
    }
}
