package obrilia;

/**
 * One 40-byte entry of the section table of a PE file.
 */
public class SectionHeader {
    public final String name;
    public final int virtualSize;
    public final int virtualAddress;
    public final int sizeOfRawData;
    public final int pointerToRawData;
    public final int pointerToRelocations;
    public final int pointerToLinenumbers;
    public final short numberOfRelocations;
    public final short numberOfLinenumbers;
    public final int characteristics;

    public SectionHeader(String name, int virtualSize, int virtualAddress, int sizeOfRawData, int pointerToRawData,
            int pointerToRelocations, int pointerToLinenumbers, short numberOfRelocations, short numberOfLinenumbers,
            int characteristics) {
        this.name = name;
        this.virtualSize = virtualSize;
        this.virtualAddress = virtualAddress;
        this.sizeOfRawData = sizeOfRawData;
        this.pointerToRawData = pointerToRawData;
        this.pointerToRelocations = pointerToRelocations;
        this.pointerToLinenumbers = pointerToLinenumbers;
        this.numberOfRelocations = numberOfRelocations;
        this.numberOfLinenumbers = numberOfLinenumbers;
        this.characteristics = characteristics;
    }
}
