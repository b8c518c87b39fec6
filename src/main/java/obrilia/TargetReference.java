package obrilia;

/**
 * The address and value of one extra target of a read.
 */
public class TargetReference extends ReferenceBase {

  private final Address key;
  private final RefValue value;

  public TargetReference(Address key, RefValue value) {
    this.key = key;
    this.value = value;
  }

  public Address getKey() {
    return key;
  }

  public RefValue getValue() {
    return value;
  }
}
