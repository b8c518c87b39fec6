package obrilia;

/**
 * An address where a function starts that the disassembly finds no call to.
 */
public final class AddressEntry2 extends AddressEntry {

    public AddressEntry2(String name, CodeAddress address) {
        super(name, address);
    }
}
