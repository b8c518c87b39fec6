/*
 * An abstract graph node with flag fields and an owner, ordered first by code address and then by
 * numeric id, so nodes sharing an address still sort apart.
 */
package obrilia;

public abstract class AbstractSortableNode extends BasicBlock {
  
  public boolean dirty;
  public boolean visited, queued, deleted;
  
  public final CodeAddress address;
  public SymbolName owner;
  
  
  
  protected AbstractSortableNode(final int id, final CodeAddress address) {
    super(id);
    this.address = address;
  }
  
  
  
  @Override
  public int compare(final GraphNode that) {
    // The other node must be a BasicBlock2; any other GraphNode throws ClassCastException here.
    final BasicBlock2 node = (BasicBlock2)that;
    int result = address.compareAddress(node.address);
    if (0 == result) {
      result = id - node.id;
    }
    return result;
  }
  
  
  
  @Override
  public int compareTo(final Object that) {
    return this.compare((GraphNode)that);
  }
}
