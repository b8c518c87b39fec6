/*
 * Mutable holder that parseFunctionAttributes fills from a signature's brace block before a
 * FunctionType is built; formatIndex -1 means unset.
 */
package obrilia;

import java.util.SortedMap;
import java.util.TreeMap;

class FunctionAttributes {

  public int calleePops;
  public final SortedMap registerBindings = new TreeMap<>();
  public boolean fixed;
  public FormatKind formatType;
  public int formatIndex = -1;
  public boolean noReturn;
  public boolean noMemoryRead;
  public boolean noMemoryWrite;

}
