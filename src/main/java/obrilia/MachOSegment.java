package obrilia;

/**
 * One section of a 64-bit Mach-O LC_SEGMENT_64 command, with the protection of its segment.
 * entrySize is the section's reserved2 field, the size of one stub for __stubs. used is set by the
 * reader for sections that have bytes.
 */
public class MachOSegment {
    public final String segmentName;
    public final String sectionName;
    public final long address;
    public final long fileOffset;
    public final long size;
    public final boolean writable;
    public final boolean executable;
    public final boolean code;
    public final long entrySize;
    public boolean used;

    public MachOSegment(String segmentName, String sectionName, long address, long fileOffset, long size,
            boolean writable, boolean executable, boolean code, long entrySize) {
        this.segmentName = segmentName;
        this.sectionName = sectionName;
        this.address = address;
        this.fileOffset = fileOffset;
        this.size = size;
        this.writable = writable;
        this.executable = executable;
        this.code = code;
        this.entrySize = entrySize;
    }

    /**
     * Whether the file offset lies in the bytes of this section.
     */
    public boolean containsFileOffset(long offset) {
        return offset >= fileOffset && offset < fileOffset + size;
    }
}
