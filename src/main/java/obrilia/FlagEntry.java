package obrilia;

/**
 * One flag of an architecture's flag register. isCleared is the "writable" column: a called
 * function may change the flag, so its value is trashed after a call; instantDefine says the flag
 * is defined by the instruction that writes it; state is its value on function entry.
 */
public class FlagEntry {
    public final String flagName;
    public final boolean isCleared;
    public final boolean instantDefine;
    public final FlagState state;

    public FlagEntry(String flagName, boolean writable, boolean instantDefine, FlagState state) {
        this.flagName = flagName;
        this.isCleared = writable;
        this.instantDefine = instantDefine;
        this.state = state;
    }
}
