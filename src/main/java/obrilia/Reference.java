/*
 * Pairs an int index with a code address; CrossReferenceBuilder fills these with the interval map
 * key and its address.
 */
package obrilia;

public class Reference extends ReferenceBase {
 
  private final int index;
  private final CodeAddress key;

  public Reference(int index, CodeAddress key) {
    this.index = index;
    this.key = key;
  }

  public int getIndex() {
    return index;
  }

  public CodeAddress getAddress() {
    return key;
  }
}
