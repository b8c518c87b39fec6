package obrilia;

/**
 * An address where a block starts that the disassembly finds no jump to.
 */
public final class ExtraAddress extends AddressEntry {

    public ExtraAddress(String name, CodeAddress address) {
        super(name, address);
    }
}
