/*
 * Immutable description of one section: its kind, name, start address, byte size and read-only
 * flag.
 */
package obrilia;

public final class Section {
    private final SectionKind kind;
    private final String name;
    private final CodeAddress start;
    private final int size;
    private final boolean readOnly;

    public Section(SectionKind kind, String name, CodeAddress start, int size, boolean readOnly) {
        this.kind = kind;
        this.name = name;
        this.start = start;
        this.size = size;
        this.readOnly = readOnly;
    }

    /**
     * True when [address, address + length) lies inside [start, start + size), computed in long so
     * the sum cannot overflow. Example: with start 100 and size 16, contains(112, 4) is true,
     * contains(113, 4) is false and contains(116, 0) is true.
     */
    public boolean contains(long address, int length) {
        return address >= this.start.address && address + (long)length <= this.start.address + (long)this.size;
    }

    public boolean isText() {
        return this.kind == SectionKind.TEXT;
    }

    public CodeAddress getStart() {
        return this.start;
    }

    public int getSize() {
        return this.size;
    }

    public Range toRange() {
        return new Range(this.start.address, this.size);
    }

    @Override
    public String toString() {
        return "Section{, type=" + this.kind + ", name='" + this.name + '\'' + ", start=" + this.start + ", size=" + this.size + ", end=" + AddressFactory.of(this.start.address + (long)this.size) + ", readOnly=" + this.readOnly + '}';
    }

    public SectionKind getKind() {
        return this.kind;
    }

    public String getName() {
        return this.name;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }
}
