/*
 * Abstract base that pairs an image with a sorted map of entries; subclasses supply address
 * lookup, size and a name.
 */
package obrilia;

import java.util.SortedMap;

public abstract class CrossReferenceIndex {

  
  protected final Image owner;
  protected final SortedMap entries;
  
  protected CrossReferenceIndex(Image owner, SortedMap entries) {
    this.owner = owner;
    this.entries = entries;
  }
  
  public SortedMap getEntries() {
    return entries;
  }
 
  public abstract AsmLine lookup(long address);
  
  public abstract int size();
  
  public abstract String getName();
}
