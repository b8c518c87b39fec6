/*
 * Extends Reference with a position and an origin address; CrossReferenceBuilder fills them with
 * the block id and the call line's address.
 */
package obrilia;

public class LocalReference extends Reference {

  private final int position;
  private final CodeAddress origin;

  public LocalReference(int index, CodeAddress key, int position, CodeAddress origin) {
    super(index, key);
    this.position = position;
    this.origin = origin;
  }

  public int getPosition() {
    return this.position;
  }
  
  public CodeAddress getOrigin() {
    return this.origin;
  }

}
