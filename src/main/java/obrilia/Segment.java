/*
 * Describes one loaded region: its file offset, start address, length, protection flags, alignment
 * and names, plus a mutable selected flag.
 */
package obrilia;

public class Segment {
   final long fileOffset;
   final long start;
   final long length;
    final boolean   executable;
    private final boolean   writable;
    final boolean   readable;
   final long alignment;
   private final String segmentName;
    final String sectionName;
    public boolean selected;

    public Segment(String segmentName, String sectionName, long fileOffset, int start, long length, boolean executable, boolean writable, boolean readable, long alignment) {
        this.segmentName = segmentName;
        this.sectionName = sectionName;
        this.fileOffset = fileOffset;
        this.start = start;
        this.length = length;
        this.executable = executable;
        this.writable = writable;
        this.readable = readable;
        this.alignment = alignment;
    }

    public boolean contains( long address )
    {
        // The range is half-open: start 0x1000 with length 0x200 contains 0x1000 through 0x11FF
        // but not 0x1200.
        return address >= start && address < start+length;
    }
}
