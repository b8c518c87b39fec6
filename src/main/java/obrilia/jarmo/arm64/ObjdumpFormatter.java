package obrilia.jarmo.arm64;

// Formats labels as objdump does for a bare address: the target as hex with a 0x prefix.
public class ObjdumpFormatter implements Formatter {

    @Override
    public String formatLabel(long addr) {
        return "0x" + Long.toHexString(addr);
    }
}
