package obrilia;

public class EmptyBlockRemover extends BaseTransform {
    private final boolean aggressive;

    public EmptyBlockRemover(boolean aggressive) {
        this.aggressive = aggressive;
    }
    
    @Override
    public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {
        for(BasicBlock of : cfg.getBlocks()) {
            of.process(cfg);
            // Only non-special blocks qualify, and only if they are empty, not self-looping,
            // reachable and not a loop header. Unless aggressive, a block with several exits and
            // several callers is skipped.
            if(!of.isIncluded() && of.statements.isEmpty() && !of.callers.contains(of.getId())
                    && !of.callers.isEmpty() && (aggressive || !(of.jumps.size() > 1 && of.callers.size() > 1))
                    && !of.isLoopHeader()) {
                
            	log("The block "+of.getId()+" has no statements. Trying to append the jumps of it to to all callers and may remove it. Callers are "+of.callers+".");
            	int n=0;
            	for(int callerId : of.callers){
            		
            		BasicBlock l2=cfg.getBlock(callerId);
            			
        			// Each caller's jump to this block is moved to the end of its list, so the
        			// block's own jumps can replace it in order.
        			if(makeJumpLast(l2, of.getId()))
        			{
        				assert (l2.jumps.get(l2.jumps.size()-1).getTarget()==of.getId());
        				n++;
        				l2.jumps.remove(l2.jumps.size()-1);
            			
            			for(Branch j : of.jumps) {
                            l2.jumps.add(j.copy());
            			}
            			log("  concated jumps of block "+of.id+" to block "+callerId);
        			}
        			else {
        				log("  skipping block "+callerId);
        			}
    			}
            	// The block is deleted only when every caller was rewired. Otherwise it stays for
            	// the callers that were skipped.
            	if(n==of.callers.size()) {
            		cfg.removeBlockById(of.id);
            	}
            	return n>0;
            }
        }
        return false;
    }

    private boolean makeJumpLast(BasicBlock block, int id) {
        int n=0;
        int lastIdx=-1;
        for(int i=0;i<block.jumps.size();++i) {
            Branch j=block.jumps.get(i);
            if(j.getTarget()==id) {
                ++n;
                lastIdx=i;
            }
        }
        // Exactly one jump to the target must exist, and zero also throws here.
        if(n!=1) {
        	throw new RuntimeException("Found multiple calls ("+n+") to block "+id+" in the jumps of "+block.id);
        }
        if(lastIdx==(block.jumps.size()-1)) {
            return true;
        }
        return BlockHelper.mergeRange(block, lastIdx, block.jumps.size()-1);
    }
}
