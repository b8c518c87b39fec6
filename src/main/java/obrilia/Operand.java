package obrilia;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One operand slot of an opcode-table entry (ZygoteInstruction), and the prefix flags of such an
 * entry: bit 2 says the entry itself takes the operand-size prefix, bit 3 the address-size
 * prefix, so a formatter prints o16/o32 or a16/a32 only for a prefix the entry doesn't consume.
 */
public class Operand {

    private static final int OPERAND_SIZE_FLAG = 1 << 2;
    private static final int ADDRESS_SIZE_FLAG = 1 << 3;

    /**
     * The segment registers: moving memory to one of them is always 16 bits wide, so the register
     * fixes the size of the memory operand.
     */
    public static final Set<String> knownRegisters = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("es", "cs", "ss", "ds", "fs", "gs")));

    public final OpType type;

    public Operand(OpType type) {
        this.type = type;
    }

    public static int opSizeFlag(int prefix) {
        return (prefix & OPERAND_SIZE_FLAG) != 0 ? 1 : 0;
    }

    public static int addrSizeFlag(int prefix) {
        return (prefix & ADDRESS_SIZE_FLAG) != 0 ? 1 : 0;
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
