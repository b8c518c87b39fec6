package obrilia;

import javax.annotation.Nullable;

/**
 * A user input naming the local variable at a stack offset: its size, whether it is the default
 * variable of that slot and whether it holds a float.
 */
public final class LocalVariableInput extends ProgramEntry {

    private final int offset;
    private final int size;
    private final boolean defaultVariable;
    private final String name;
    private final boolean isFloat;

    public LocalVariableInput(@Nullable String comment, int offset, int size, boolean defaultVariable,
            String name, boolean isFloat) {
        super(comment);
        this.offset = offset;
        this.size = size;
        this.defaultVariable = defaultVariable;
        this.name = name;
        this.isFloat = isFloat;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public boolean isDefaultVariable() {
        return defaultVariable;
    }

    /**
     * The variable's name; getName is the entry's comment.
     */
    public String getVariableName() {
        return name;
    }

    public boolean isFloat() {
        return isFloat;
    }

    @Override
    public String toString() {
        return name + "@" + offset + ":" + size;
    }
}
