package obrilia;

/**
 * One 18-byte record of the COFF symbol table of a PE file. sectionNumber is 1-based; type 0x20
 * marks a function.
 */
public class SymbolEntry {
    public final String name;
    public final int value;
    public final short sectionNumber;
    public final short type;
    public final byte storageClass;
    public final byte numberOfAuxSymbols;

    public SymbolEntry(String name, int value, short sectionNumber, short type, byte storageClass, byte numberOfAuxSymbols) {
        this.name = name;
        this.value = value;
        this.sectionNumber = sectionNumber;
        this.type = type;
        this.storageClass = storageClass;
        this.numberOfAuxSymbols = numberOfAuxSymbols;
    }
}
