package obrilia;

/**
 * The address and value of one extra target of a read.
 */
public class TargetReference extends ReferenceBase {

  private final CodeAddress key;
  private final AccessKind value;

  public TargetReference(CodeAddress key, AccessKind value) {
    this.key = key;
    this.value = value;
  }

  public CodeAddress getAddress() {
    return key;
  }

  public AccessKind getAccessType() {
    return value;
  }
}
