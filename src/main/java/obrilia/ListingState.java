/*
 * Mutable state shared while rendering blocks: rows, function rows and end of data.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListingState {
  public final List<TextRow> lines = new ArrayList<TextRow>();
  public final Set<Integer> functionLines = new HashSet<>();
  public long endOfData;
}
