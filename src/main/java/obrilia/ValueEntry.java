/*
 * A named program entry holding a single int value, fixed at construction.
 */
package obrilia;

public final class ValueEntry extends ProgramEntry {

    private final int value;

    public ValueEntry(String name, int value) {
        super(name);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
