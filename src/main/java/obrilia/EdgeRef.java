package obrilia;

import java.util.Objects;

/**
 * A reference to a statement together with its position inside a basic block.
 */
final class EdgeRef {
    final Stmt stmt;
    final BasicBlock2 block;
    private int index;
    
    /**
     * @param node a statement contained in the given block
     */
    EdgeRef(InductionInfo owner, Stmt node, BasicBlock2 block) {
    	// The index is fixed once here; if the block's statement list is later reordered, ordering
    	// comparisons use the stale position.
    	this.owner = owner;
    	this.stmt = Objects.requireNonNull(node);
    	this.block = Objects.requireNonNull(block);
		this.index = -1;
		for(int i=0;i<block.statements.size();i++){
			if(block.statements.get(i)==node){
				index = i; break;
			}
		}
		// Only checked with assertions enabled; otherwise a statement absent from the block leaves
		// the index at -1, which sorts before every real position.
		assert index!=-1;
	}
    
    @Override
    public String toString() {
        return stmt+" in "+block;
    }
    
    public boolean isBefore(EdgeRef b){
    	return compareOrder(b);
    }
    
    /**
     * Strict order: block order decides first, then position, so a reference is never before
     * itself.
     */
    public boolean compareOrder(EdgeRef b){
    	// compare by block order first, then by position within the block
    	if(block.compare(b.block) < 0) return true;
    	if(block.compare(b.block) > 0) return false;
    	return index < b.index;
    }

	final InductionInfo owner;
}
