/*
 * Holds one Mach-O symbol table entry: its name, the raw nlist type, section, description and
 * value fields, and the reader it came from. Only the name, value and owner are visible outside,
 * and toString prints all five entry fields.
 */
package obrilia;

/**
 * Information from the symbol table in the MachO
 */
class InternalSymbol {
    final  String name;
    private final  byte n_type, n_sect;
    private final  short n_desc;
    final  long n_value;
    final MachOReader owner;

    public InternalSymbol( MachOReader owner, String name, byte type, byte sect, short desc, long value )
    {
        this.owner = owner;
        this.name = name;
        this.n_type = type;
        this.n_sect = sect;
        this.n_desc = desc;
        this.n_value = value;
    }

    @Override
    public String toString() {
        return "InternalSymbol{" +
                "name='" + name + '\'' +
                ", n_type=" + n_type +
                ", n_sect=" + n_sect +
                ", n_desc=" + n_desc +
                ", n_value=" + n_value +
                '}';
    }
}
