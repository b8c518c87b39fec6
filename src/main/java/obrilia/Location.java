/*
 * Describes where a value lives: in a stack slot by index, in a named register, or nowhere known.
 * The kind is fixed at construction, and each constructor fills only the field that kind uses,
 * leaving index at 0 or register at null. Equality, hashing and ordering read all three fields, so
 * two locations are equal only with the same kind, index and register.
 */
package obrilia;

public class Location implements Comparable {

    private final LocationKind kind;

    /**
     * Stack slot number; it stays 0 for register and unknown locations, so compareLocation passes
     * over it for those kinds.
     */
    private int index;

    private String register;

    public Location() {
        kind = LocationKind.UNKNOW;
    }

    public Location(int index) {
        // Stack slots count from zero; the assertion only runs when Java assertions are enabled.
        assert index >= 0;

        this.index = index;

        kind = LocationKind.STACK;
    }

    public Location(String register) {
        this.register = register;
        kind = LocationKind.REGISTER;
    }

    public int getStackIndex() {
        assert kind == LocationKind.STACK;
        return index;
    }

    public String getRegisterName() {
        assert kind == LocationKind.REGISTER;
        return register;
    }

    public LocationKind getKind() {
        return kind;
    }

    /**
     * Orders first by kind, then by stack index, then by register name. Two unknown locations, or
     * two stack slots with equal index, compare as equal.
     */
    public int compareLocation(Location other) {
        // Kinds order by enum declaration: UNKNOW, then REGISTER, then STACK.
        if (kind != other.kind) {
            return kind.compareTo(other.kind);
        }
        if (index != other.index) {
            return index - other.index;
        }
        // Both kinds and both indexes are equal here. Stack slots 3 and 3 give 0, while two
        // registers still need their names compared.
        if (kind != LocationKind.REGISTER) {
            return 0;
        }
        return register.compareTo(other.register);
    }

    @Override
    public String toString() {
        if (kind == LocationKind.REGISTER) {
            return "reg[" + register + ']';
        } else if (kind == LocationKind.STACK) {
            return "stack[" + index + ']';
        } else if (kind == LocationKind.UNKNOW) {
            return "unknown";
        } else {
            throw new RuntimeException();
        }
    }

    public String toOperandString() {
        if (kind == LocationKind.REGISTER) {
            return register;
        } else if (kind == LocationKind.STACK) {
            // A stack slot at index 4 prints as [4].
            return '[' + String.valueOf(index) + ']';
        } else if (kind == LocationKind.UNKNOW) {
            return "unknown";
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            Location other = (Location) o;
            if (index != other.index) {
                return false;
            }
            if (register != null ? !register.equals(other.register) : other.register != null) {
                return false;
            }
            if (kind != other.kind) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = kind != null ? kind.hashCode() : 0;
        result = 31 * result + index;
        result = 31 * result + (register != null ? register.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object o) {
        return compareLocation((Location) o);
    }

}
