package obrilia;

/**
 * A reference that also records the block position and the address of the line that makes it.
 */
public class LocalReference extends Reference {

  private final int position;
  private final Address origin;

  public LocalReference(int index, Address key, int position, Address origin) {
    super(index, key);
    this.position = position;
    this.origin = origin;
  }

  public int getPosition() {
    return this.position;
  }
  
  public Address getOrigin() {
    return this.origin;
  }

}
