package obrilia;

/**
 * Links a call site to the block and address it calls.
 */
public class CrossRefEdge extends RecordBase {

  private final LocalReference edge;
  private final Reference node;

  public CrossRefEdge(LocalReference edge, Reference node) {
    this.edge = edge;
    this.node = node;
  }

  public LocalReference getEdge() {
    return edge;
  }

  public Reference getNode() {
    return node;
  }

}
