/*
 * Builds cross-reference records from a map whose Integer keys each name a sorted set of block
 * ids. For each line of each listed block, a fixed call adds one CrossRefEdge and a read adds one
 * ReferencePair per extra target. Call build before getResults. Each build replaces the list, and
 * the monitor advances once per map entry.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class CrossReferenceBuilder {

  /**
   * Null until build runs.
   */
  private List results;

  private final ClassLookup cfg;
  private final ControlFlowGraph graph;
  private final Map intervals;

  public CrossReferenceBuilder(ClassLookup cfg, ControlFlowGraph graph, Map intervals) {
    this.cfg = cfg;
    this.graph = graph;
    this.intervals = intervals;
  }

  public void build() {
    this.results = new ArrayList();

    buildCrossRefs(results);
  }

  public List getResults() {
    return this.results;
  }

  /**
   * Fixed calls yield a CrossRefEdge and reads yield a ReferencePair. Map keys are Integers, and values
   * are sorted sets of block ids.
   */
  private void buildCrossRefs(List results) {
    Monitor mon = MonitorProvider.getFactory().start("Create cross reference", intervals.size());
    for (Iterator iterator = intervals.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();

      for (Iterator iterator1 = ((SortedSet) entry.getValue()).iterator(); iterator1.hasNext();) {
        int block = ((Integer) iterator1.next()).intValue();

        for (AsmLine asmLine : ((Block) graph.getBlock(block)).getLines()) {
          // The call and read checks are independent, so one line can add records of both kinds.
          if (asmLine.getKind().isFixedCall()) {
            // A call line must have exactly one target block.
            if (asmLine.getBlockIds().size() != 1) {
              throw new RuntimeException();
            }

            assert asmLine.getTargetArray().length == 1;

            // The edge pairs the entry key and cfg.getAddress of that key with the block id and
            // the line's address. The node is the line's only target block and address.
            LocalReference edge = new LocalReference(((Integer) entry.getKey()).intValue(),
                    cfg.getAddress(((Integer) entry.getKey()).intValue()), block, asmLine.getAddress());
            Reference node = new Reference(asmLine.getTargetBlock(0), asmLine.getTargetArray()[0]);

            results.add(new CrossRefEdge(edge, node));
          }

          if (asmLine.getKind().isRead()) {
            for (RefEntry refval : (List<RefEntry>) (List) asmLine.getExtraTargets()) {
              // Every extra target of one line shares this source, and only the target address and
              // access kind vary.
              Reference key = new Reference(((Integer) entry.getKey()).intValue(),
                      cfg.getAddress(((Integer) entry.getKey()).intValue()));
              TargetReference ref = new TargetReference(refval.getKey(), refval.getValue());

              results.add(new ReferencePair(key, ref));
            }
          }
        }
      }

      // One unit per map entry, matching the intervals.size() total passed to start.
      mon.addBytes(1);
    }
    mon.finish();
  }
}
