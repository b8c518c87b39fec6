package obrilia;

/**
 * A pair of index and address.
 */
public class Reference extends ReferenceBase {
 
  private final int index;
  private final Address key;

  public Reference(int index, Address key) {
    this.index = index;
    this.key = key;
  }

  public int getIndex() {
    return index;
  }

  public Address getKey() {
    return key;
  }
}
