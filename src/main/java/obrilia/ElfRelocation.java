package obrilia;

/**
 * One entry of an ELF SHT_REL or SHT_RELA section: its index there, the place it patches, the
 * addend (0 for REL), and the symbol index and type split out of r_info.
 */
public class ElfRelocation {
    public final ElfSection section;
    public final long index;
    public final long offset;
    public final long addend;
    public final long symIndex;
    public final long type;

    public ElfRelocation(ElfSection section, long index, long offset, long addend, long symIndex, long type) {
        this.section = section;
        this.index = index;
        this.offset = offset;
        this.addend = addend;
        this.symIndex = symIndex;
        this.type = type;
    }
}
