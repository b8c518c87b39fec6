package obrilia;

/**
 * Merges a block into its only successor when the block ends in one unconditional jump and that
 * successor has no other caller.
 */
public class BlockConcatenator extends BaseTransform{
	
	@Override
	public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {

        for(BasicBlock of : cfg.getBlocks()) {
        	of.process(cfg);
            if(!of.isIncluded()) {
            	if(of.jumps.size()==1) {
                    Branch jump=of.jumps.get(0);
                    assert(jump.isUnconditional()):"Block "+of.id+" has no default jump but jumps to "+jump.getTarget()+" with cond "+jump.getCondition();
                    BasicBlock block=cfg.getBlock(jump.getTarget());
	                if(block.callers.size()==1) {
                        assert block.callers.iterator().next() == of.getId();
	                    log("concat L"+of.id+" and L"+block.getId());
	                	of.jumps.remove(0);
		                of.statements.addAll(block.statements);
		                block.statements.clear();
		                
		                of.jumps.addAll(block.jumps);
		                block.jumps.clear();
		                cfg.removeBlockById(block.id);
	                    // It stops after one merge and returns true, because the blocks were
	                    // changed during iteration. The caller is expected to run it again until
	                    // it returns false.
	                    return true;
	                }
            	}
            }
        }
		return false;
	}

}
