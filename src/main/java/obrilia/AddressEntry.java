/*
 * Holds a named program entry that points at a code address. Equality and hash code depend only on
 * that address, so two entries with different names but the same address, or both with null
 * addresses, compare equal.
 */
package obrilia;

public class AddressEntry extends ProgramEntry {

    private final CodeAddress address;

    public AddressEntry(String name, CodeAddress address) {
        super(name);
        this.address = address;
    }

    public CodeAddress getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AddressEntry that = (AddressEntry) o;

        if (address != null ? !address.equals(that.address) : that.address != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }
}
