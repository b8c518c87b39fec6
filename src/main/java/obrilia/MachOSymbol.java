package obrilia;

/**
 * One nlist_64 entry of a Mach-O symbol table, its name resolved from the string table.
 */
public class MachOSymbol {
    public final MachOReader reader;
    public final String name;
    public final byte type;
    public final byte section;
    public final short description;
    public final long value;

    public MachOSymbol(MachOReader reader, String name, byte type, byte section, short description, long value) {
        this.reader = reader;
        this.name = name;
        this.type = type;
        this.section = section;
        this.description = description;
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("MachOSymbol{name='%s', type=0x%02x, sect=%d, desc=0x%04x, value=0x%x}",
                name, type & 0xff, section & 0xff, description & 0xffff, value);
    }
}
