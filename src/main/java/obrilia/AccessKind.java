package obrilia;

/** Access kind (read, write or address taken). */
public enum AccessKind {
    READ,
    WRITE,
    ADDRESS_TAKEN,
}
