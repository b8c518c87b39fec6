package obrilia;

import javax.annotation.Nullable;

/**
 * A jump table whose indexed jump is at the address: entryCount entries of entrySize bytes each,
 * indexed from 0, at the table start when the info file gives one.
 */
public final class JumpTableEntry extends ProgramEntry {

    private final CodeAddress address;
    private final int entryCount;
    private final int entrySize;
    private final @Nullable CodeAddress base;

    public JumpTableEntry(@Nullable String comment, CodeAddress address, int entryCount, int entrySize,
            @Nullable CodeAddress base) {
        super(comment);
        this.address = address;
        this.entryCount = entryCount;
        this.entrySize = entrySize;
        this.base = base;
    }

    public CodeAddress getAddress() {
        return address;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public int getEntrySize() {
        return entrySize;
    }

    public int getMinIndex() {
        return 0;
    }

    public int getMaxIndex() {
        return entryCount - 1;
    }

    public @Nullable CodeAddress getBase() {
        return base;
    }
}
