/*
 * Links a source reference to a target address and its access kind; CrossReferenceBuilder adds one
 * for each extra target of a read line.
 */
package obrilia;

public class ReferencePair extends RecordBase {

  private final Reference source;
  private final TargetReference target;

  public ReferencePair(Reference source, TargetReference target) {
    this.source = source;
    this.target = target;
  }

  public Reference getSource() {
    return source;
  }

  public TargetReference getTarget() {
    return target;
  }

}
