/*
 * Pairs a type with an optional label as one member of a union. Equality and hashing use both, so
 * the same type under two labels makes two distinct entries. toString, which UnionType sorts by,
 * prints both parts.
 */
package obrilia;

public final class UnionEntry {
    private final OriginType type;

    private String label;

    public UnionEntry(OriginType type) {
        this.type = type;
    }

    public UnionEntry(OriginType type, String label) {
        this.type = type;
        this.label = label;
    }

    public OriginType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnionEntry)) {
            return false;
        }

        UnionEntry other = (UnionEntry) o;

        if (label != null ? !label.equals(other.label) : other.label != null) {
            return false;
        }
        if (!type.equals(other.type)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return 29 * type.hashCode() + (label != null ? label.hashCode() : 0);
    }

    @Override
    public String toString() {
        return '<' + String.valueOf(type) + ',' + label + '>';
    }

    /**
     * Copies the label as it is and remaps only the type, leaving this entry unchanged.
     */
    public UnionEntry remap(TypeRemapper remapper) {
        UnionEntry copy = new UnionEntry(remapper.remap(type));
        copy.label = label;
        return copy;
    }

}
