package obrilia;

/**
 * One entry of the object table of an LE file: where the object is loaded and which run of
 * 1-based pages of the page map holds its data.
 */
public class ObjectEntry {
    public final int base;
    public final int firstPage;
    public final int pageCount;
    public final int virtualSize;

    public ObjectEntry(int base, int firstPage, int pageCount, int virtualSize) {
        this.base = base;
        this.firstPage = firstPage;
        this.pageCount = pageCount;
        this.virtualSize = virtualSize;
    }
}
