package obrilia;

/**
 * An address that a line accesses, and how: read, written or its address taken.
 */
public final class RefEntry {
  private final CodeAddress key;
  private final AccessKind value;

  public RefEntry(CodeAddress key, AccessKind value) {
    this.key = key;
    this.value = value;
  }

  public CodeAddress getKey() {
    return key;
  }

  public AccessKind getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value + " " + key;
  }
}
