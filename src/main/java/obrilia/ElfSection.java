package obrilia;

/**
 * One entry of the section header table of an ELF file, with its type and permissions already
 * turned into text. loadable is decided by the reader after construction.
 */
public class ElfSection {
    public final int nameIndex;
    public final int type;
    public final long flags;
    public final long address;
    public final long offset;
    public final long size;
    public final int link;
    public final int info;
    public final long addressAlign;
    public final long entrySize;
    public final String typeName;
    public final String permissions;
    public final String name;
    public boolean loadable;

    public ElfSection(int nameIndex, int type, long flags, long address, long offset, long size, int link, int info,
            long addressAlign, long entrySize, String typeName, String permissions, String name) {
        this.nameIndex = nameIndex;
        this.type = type;
        this.flags = flags;
        this.address = address;
        this.offset = offset;
        this.size = size;
        this.link = link;
        this.info = info;
        this.addressAlign = addressAlign;
        this.entrySize = entrySize;
        this.typeName = typeName;
        this.permissions = permissions;
        this.name = name;
    }
}
