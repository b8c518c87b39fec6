package obrilia;

/**
 * One entry of the data directory of a PE optional header: the relative address and size of a
 * table such as the import or export table.
 */
public class DataDirectory {
    public final int address;
    public final int size;
    public final String name;

    public DataDirectory(int address, int size, String name) {
        this.address = address;
        this.size = size;
        this.name = name;
    }
}
