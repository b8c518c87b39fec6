package obrilia;

/**
 * The value a flag holds when a function is entered.
 */
public enum FlagState {
    Undefined,
    Set,
    Cleared
}
