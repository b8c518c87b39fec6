package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds loops and induction variables, then uses loop ranges, memory address patterns and known
 * calls to report array and memory accesses to the context.
 */
public class LoopOptimizer {
	static final Log log=Log.get(LoopOptimizer.class);
	
	private final FlowGraph cfg;
	private final DecompilerContext context;
	
	public LoopOptimizer(FlowGraph cfg, DecompilerContext context) {
		super();
		this.cfg = cfg;
		this.context = context;
	}

	/**
	 * Loops must be analyzed first, because analyzeLoop needs the induction variables that
	 * collectInductionVars attaches to each loop.
	 */
	public void optimize() {
    	analyzeLoops();
		analyzeCalls();
		analyzePrecog();
	}
	/**
	 * For each load or store whose address is a sum, the term whose repeated-child reduction gives
	 * an element size above 1 becomes the stride. The remaining terms form the base. For example,
	 * base+i*8 reports an array of 8-byte elements at base with count 0.
	 */
	private void analyzePrecog()
	{
    	List<Expression2> exprs=new ArrayList<>();
    	for(BasicBlock2 node : cfg.getBlocks()) {
    		exprs.addAll(node.getDefinitions());
    	}
    	
    	// Definitions are put in the order that NodeUtils.orderNodes returns, so accesses are
    	// emitted in that order and not in block order.
    	exprs=NodeUtils.orderNodes(exprs);
    	for(Expression2 tmp : exprs) {
    		if(tmp instanceof LiftExpr || tmp instanceof LoadNode) {
    			CompositeExpression binExpr=(CompositeExpression)tmp;
    			Expression2 exp2=binExpr.getChild(0);
    			if(exp2 instanceof SumOperation) {
    				SumOperation exp3=(SumOperation)exp2;
    				AssociativeExpr multExp=null;
    				List<Expression2> stuffWithout=new ArrayList<>();
    				for(int i=0;i<exp3.childCount();++i) {
    					Expression2 child=exp3.getChild(i);
    					if(child instanceof AssociativeExpr) {
    						AssociativeExpr multExp2=(AssociativeExpr)child;
    						if(multExp2.hasConstantFactor()) {
    							Expression2 te=multExp2.constantFactor();
    							long szMult2=te.getUnsignedValue();
    							// A product that reduces to 1 or 0 gives no element size, so it
    							// stays part of the base address.
    							if(szMult2>1) {
    								// If several terms qualify, the last one wins as the stride.
    								multExp=multExp2;
    							}
    							else {
    								stuffWithout.add(child);
    							}
    						}
    						else {
    							stuffWithout.add(child);
    						}
    					}
    					else {
    						stuffWithout.add(child);
    					}
    				}
    				
    				if(multExp==null){
        				continue;
        			}
					Expression2 exp4=SumOperation.of(stuffWithout);
					exp4.setDefaultSize();
					// The base is copied after its size is set, so the emitted expression does not
					// share nodes with the live sum.
					exp4=exp4.copy();
    				Expression2 szMult=multExp.constantFactor();
					log("PRECOG:"+multExp+" "+exp4);
					
					int szElement=(int) szMult.getUnsignedValue();
					emitArrayAccess(exp4, szElement,0);
    			}
    		}
    	}

	}
	/**
	 * This guard has an empty body, so messages passed here are never written out.
	 */
	void log(String string) {
		if(log.isDebugEnabled()) {
		}
	}
	/**
	 * Groups call nodes by the name of their callee symbol, then matches each registered
	 * OperandSpec by name. The primary argument gives a size and the secondary argument gives the
	 * target address.
	 */
	private void analyzeCalls() {

    	List<Expression2> exprs=new ArrayList<>();
    	for(BasicBlock2 node : cfg.getBlocks()) {
    		exprs.addAll(node.getDefinitions());
    	}
		Set<Expression2> exprs2=NodeUtils.collectNodesFromAll(exprs);

		Map<String,Set<Expression2>> calls=new HashMap<>();
		for(Expression2 node : exprs2) {
			if(node instanceof ObriLiaCall) {
				ObriLiaCall call=(ObriLiaCall)node;
				// Calls through a non-symbol callee, such as a computed address, are ignored.
				if(call.getChild(0) instanceof NamedSymbol) {
					String key=((NamedSymbol)call.getChild(0)).getName();
					if(!calls.containsKey(key)) {
						calls.put(key, new HashSet<>());
					}
					Set<Expression2> s1=calls.get(key);
					s1.add(node);
				}
			}
		}
		
		log("calls="+calls);
		
		for(OperandSpec field:OperandSpec.registry) {
			Set<Expression2> s1=calls.get(field.name);
			if(s1==null)continue;
	
			for(Expression2 fc : s1) {
				Expression2 firstArg=field.selectPrimary(fc);
				Expression2 secondArg=field.selectSecondary(fc);
				log("  product = "+firstArg+" target = "+secondArg);
		
				// A constant size gives a fixed access. A flagged spec reports it as a byte array
				// of that many elements, and any other spec reports one access of that size.
				if(firstArg instanceof IntConstant) {
	
					IntConstant c1=(IntConstant) firstArg;
					if(field.flagged) {

						emitArrayAccess(secondArg, 1,(int) c1.getUnsignedValue());
					}
					else {
						emitAccess(secondArg, (int) c1.getUnsignedValue());
					}

				}
				else if(firstArg instanceof AssociativeExpr) {
					AssociativeExpr mult=(AssociativeExpr)firstArg;
					List<Expression2> elements=new ArrayList<>();
					List<Expression2> consts=new ArrayList<>();
					for(int i=0;i<mult.childCount();++i) {
						Expression2 tmp=mult.getChild(i);
						if(tmp instanceof IntConstant) {
							consts.add(tmp);
						}
						else {
							elements.add(tmp);
						}
					}
					if(consts.size()==1) {
						IntConstant c1=(IntConstant) consts.get(0);
						int stride=(int) c1.getUnsignedValue();
						// Only one non-constant factor is handled. With assertions off, any extra
						// factors are silently dropped.
						assert(elements.size()==1):"write me";

						emitDynamicAccess(secondArg, stride, elements.get(0));
						if(field.flagged) {
							log.warn("odd usage of string function");
						}
					}
				}
			}
		}
	
	}
	/**
	 * Each induction variable is registered with its loop before any loop is analyzed, so
	 * analyzeLoop sees the complete variable list.
	 */
	private void analyzeLoops()
	{
		List<BlockGroup> loops=computeLoops();
		
		Map<Integer,BlockGroup> blockGrp=mapBlocksToLoops(loops);
		
		List<InductionInfo> variables=collectInductionVars(blockGrp);
		for(InductionInfo var : variables) {
			var.blockGroup.variables.add(var);
		}
		
		for(BlockGroup loop : loops) {
			analyzeLoop(loop);
		}
	
	}
	/**
	 * The first variable with a nonzero exitKind sets the loop's trip count. Every variable whose
	 * step matches it is then traced to the memory addresses it feeds.
	 */
	private void analyzeLoop(BlockGroup loop)
	{
		List<InductionInfo> loopingVars=new ArrayList<>();
		for(InductionInfo var : loop.variables) {
			if(var.exitKind!=0) {
				loopingVars.add(var);
			}
		}
		log("loop "+loop+" has "+loopingVars.size()+" limited variables "+loopingVars);
		// A loop without a limiting variable has no known count, so nothing is emitted for it.
		if(loopingVars.isEmpty()) {
			return;
		}
		InductionInfo primaryVar=loopingVars.get(0);
		List<InductionInfo> loopingVars2=new ArrayList<>();
	
		for(InductionInfo secondaryVar : loop.variables) {
			if(secondaryVar.matchesStep(primaryVar)) {
				loopingVars2.add(secondaryVar);
			}
		}
		log("  have "+loopingVars2.size()+" compatible variables "+loopingVars2);
		
		for(InductionInfo var2 : loopingVars2) {
			List<Expression2> memAccesses=new ArrayList<>();
			
			for(EdgeRef defEdge : var2.updates) {
				Stmt defStm=defEdge.stmt;
				ItemStore itemStore=new ItemStore();
				itemStore.add(defStm);
				for(Expression2 node : itemStore.getMarkedSet()) {
					if(node instanceof LiftExpr) {
						LiftExpr load=(LiftExpr)node;
						memAccesses.add(load.getChild(0));
					}
					if(node instanceof LoadNode) {
						LoadNode load=(LoadNode)node;
						memAccesses.add(load.getChild(0));
					}
				}
			}
			{
				List<Expression2> memAccesses2=new ArrayList<>();
			
				// Only addresses that actually contain the variable's value are kept as candidate
				// array accesses.
				for(Expression2 access : memAccesses) {
					Set<Expression2> tmp=NodeUtils.collectNodes(access);
					if(tmp.contains(var2.value())) {
						memAccesses2.add(access);
					}
				}
				memAccesses=memAccesses2;
			}

			if(memAccesses.isEmpty()){
				continue;
			}
			log("    memory accesses of "+var2+" = "+memAccesses);
			for(Expression2 node : memAccesses) {
				Expression2 node2=node.copy();
				Expression2 startConst=null;
				int szFactor=0;
				int offsetIdx=0;
				// If the address is exactly the variable, the base is its start value and the
				// element size is its step.
				if(node2.equals(var2.value())) {
					startConst=var2.startExpr;
					szFactor=var2.stepValue;
					offsetIdx=0;
				}
				else if(node2 instanceof SumOperation) {
					SumOperation addExp2=(SumOperation)node2;
					List<Expression2> addChildren=new ArrayList<>();
					List<Expression2> mulChildren=new ArrayList<>();
					for(int i=0;i<addExp2.childCount();++i) {
						Expression2 child=addExp2.getChild(i);
						if(!child.sameAs(var2.value())) {
							addChildren.add(child);
						}
						else {
							mulChildren.add(child);
						}
					}
					startConst=new SumOperation(addChildren);
					assert(mulChildren.size()==1);
					Expression2 multExp=mulChildren.get(0);
					
					int stepSize=1;
					if(!multExp.equals(var2.value())) {
						AssociativeExpr multExp2=(AssociativeExpr) multExp;
						assert(multExp2.childCount()==2);
						if(multExp2.getChild(0).equals(var2.value())) {
							IntConstant szConst2=(IntConstant) multExp2.getChild(1);
							stepSize=(int) szConst2.getUnsignedValue();
						}
						else if(multExp2.getChild(1).equals(var2.value())) {
							IntConstant szConst2=(IntConstant) multExp2.getChild(0);
							stepSize=(int) szConst2.getUnsignedValue();
						}
						else {
							assert(false):"multExp="+multExp2;
						}
					}
					szFactor=stepSize;
					offsetIdx=0;
					assert(var2.stepValue==1);
				}
				else {
					// Other address shapes are not handled, and with assertions off startConst
					// stays null.
					assert(false):"write me";
				}
			
				List<Expression2> items=new ArrayList<>(Arrays.asList(startConst,new IntConstant(offsetIdx)));
				if(primaryVar.hasConstStep) {
					int nFields=primaryVar.stepCount;
					// A negative stride means the loop walks down from its start. Adding
					// size*count moves the base to the lowest address. For example, stride -4 over
					// 10 steps adds -40.
					if(szFactor<0) {
						items.add(new IntConstant(szFactor*nFields));
					}
					Expression2 addExp2=new SumOperation(items);
					addExp2=addExp2.copy();
					int szField=Math.abs(szFactor);
					log("      there is an array of "+nFields+" fields (each "+szField+" bytes) at "+addExp2);
					emitArrayAccess(addExp2, szField,nFields);
				}
				else {
					// With a non-constant step count, the count is an expression. For downward
					// walks the base correction is szFactor/amount, built as a DivNode.
					Expression2 amount=primaryVar.stepSpan;
					if(szFactor<0) {
						DivNode calcSize=new DivNode(new IntConstant(szFactor), amount);
						items.add(calcSize);
					}
					Expression2 addExp2=new SumOperation(items);
					addExp2=addExp2.copy();
					
					int szField=Math.abs(szFactor);
					log("      there is an dyn. array of "+amount+" fields (each "+szField+" bytes) at "+addExp2);
					
					emitDynamicAccess(addExp2, szField, amount);
				}
			}
		}
	}
	/**
	 * Candidates are assignments from a two-input phi. Each one is then linked to its assignments,
	 * updates and the jumps that test it, and finally filtered in stages. Each filter runs only on
	 * candidates that survived the earlier ones.
	 */
	private List<InductionInfo> collectInductionVars(Map<Integer,BlockGroup> blockGrp) {
		List<InductionInfo> candidates=new ArrayList<>();

		for(BasicBlock2 block : cfg.getBlocks()) {
	        for(Stmt stm : block.statements) {
	            if(stm instanceof AssignStmt) {
					AssignStmt stm2=(AssignStmt) stm;

	            	if(stm2.getSrc() instanceof Phi) {
	            		Phi phi=(Phi)stm2.getSrc();
	            		
	            		if(phi.childCount()==2) {
	            			InductionInfo info=new InductionInfo(this, stm2, block);
							candidates.add(info);
	            		}
	            	}
	            }
	        }

		}
		for(InductionInfo var : candidates) {
			log("step1(phi(a,b)): "+var.primaryEdge);
			
		}
		for(BasicBlock2 block : cfg.getBlocks()) {
	        for(Stmt stm : block.statements) {
	        	if(stm instanceof AssignStmt) {
	        		AssignStmt stm2=(AssignStmt) stm;
	        		Register target2=stm2.getDest();
	        		
	        		for(InductionInfo c : candidates) {
	        			// Input 0 of the phi is treated as the false/exit side and input 1 as the
	        			// true/back side. The same mapping is used for the jumps below.
	        			if(target2!=null && target2.equals(c.sourceValue().getChild(0))) {
	    					c.setFalseEdge(stm2, block);
	        			}
	        			if(target2!=null && target2.equals(c.sourceValue().getChild(1))) {
	    					c.setTrueEdge(stm2, block);
	        			}
	        			
						// The defining phi statement is skipped so it is not counted as an update
						// of itself.
						if(stm2!=c.primaryEdge.stmt) {
							ItemStore st=new ItemStore();
							st.add(stm2);
							Set<Expression2> markedStatements2=st.getMarkedSet();
		        			
		        			if(markedStatements2.contains(c.value())) {
	        					c.addUpdate(stm2, block);
		        			}
		        			if(markedStatements2.contains(c.sourceValue().getChild(0))) {
	        					c.addAssignSource(stm2, block);
		        			}
		        			if(markedStatements2.contains(c.sourceValue().getChild(1))) {
	        					c.addAssignTarget(stm2, block);
		        			}
						}
	        			
	        		}
	        	}
	        }
	        
            for(Branch jump : block.jumps) {
            	for(InductionInfo c : candidates) {
            		ItemStore st=new ItemStore();
        			st.add(jump);
        			Set<Expression2> markedStatements=st.getMarkedSet();
        			
        			if(markedStatements.contains(c.value())) {
    					c.setSelfJump(jump, block);
        				
        			}
        			if(markedStatements.contains(c.sourceValue().getChild(0))) {
    					c.setExitJump(jump, block);
        				
        			}
        			if(markedStatements.contains(c.sourceValue().getChild(1))) {
    					c.setBackJump(jump, block);
        				
        			}
            	}
            }
		}
		for(InductionInfo var : candidates) {
			log("step2(usage): "+var.primaryEdge);
			log("  assign phi0: "+var.falseEdge);
			log("  assign phi1: "+var.trueEdge);
			log("  jump phi: "+var.selfJump);
			log("  jump phi0: "+var.exitJump);
			log("  jump phi1: "+var.backJump);
		}
		for(int i=0;i<candidates.size();++i) {
			InductionInfo c=candidates.get(i);
			if(!c.findIncrement()) {
				log("remove(filtered non-reference) "+c.primaryEdge);
				// The index is stepped back after a removal so the element that shifts into slot i
				// is not skipped.
				candidates.remove(i--);
			}
		}
		
		for(int i=0;i<candidates.size();++i) {
			InductionInfo c=candidates.get(i);
			if(!c.link(blockGrp)) {
				log("remove(non-linear) "+c.primaryEdge);
				candidates.remove(i--);
			}
		}

		for(int i=0;i<candidates.size();++i) {
			InductionInfo c=candidates.get(i);
			if(!c.checkSimple(blockGrp)) {
				log("remove(classifyForm) "+c.primaryEdge);
				candidates.remove(i--);
			}
		}
		for(int i=0;i<candidates.size();++i) {
			InductionInfo c=candidates.get(i);
			if(!c.checkCompare(blockGrp)) {
				log("remove(classifyJump) "+c.primaryEdge);
				candidates.remove(i--);
			}
		}
		for(int i=0;i<candidates.size();++i) {
			InductionInfo c=candidates.get(i);
			if(!c.computeStep()) {
				log("remove(range) "+c.primaryEdge);
				candidates.remove(i--);
			}
		}
		for(InductionInfo var : candidates) {
			log("step3: "+var.primaryEdge);
			log("  init value: "+var.startExpr);
			log("  incr value: "+var.endExpr);
			log("  loop: "+var.blockGroup);
			log("  jump: "+var.compareGuard);
			log("  form: "+var.exitKind);
			log("  range: "+var.loopVar+" - "+var.newValue+" by "+var.stepValue+" = "+var.stepCount+" | "+var.stepSpan);
			log("  usage phi:  "+var.updates);
			log("  usage phi0: "+var.assignSources);
			log("  usage phi1: "+var.assignTargets);
			
		}
		
		return candidates;
	}
	/**
	 * Every block id is present in the map, with null meaning it belongs to no loop. A block on
	 * several loop paths keeps the loop listed last.
	 */
	private Map<Integer, BlockGroup> mapBlocksToLoops(List<BlockGroup> loops) {
		Map<Integer, BlockGroup> tmp=new HashMap<>();
		for(BasicBlock2 b : cfg.getBlocks()) {
			tmp.put(b.id, null);
		}
		
		for(BlockGroup b : loops) {
			for(int id : b.path) {
				tmp.put(id, b);
			}
		}

		return tmp;
	}
	
	/**
	 * Computes dominator sets by iterating to a fixed point. Every block except the entry starts
	 * with the full set. A loop is recorded for each block whose successors include one of its
	 * dominators, which makes that dominator the header.
	 */
	private List<BlockGroup> computeLoops() {
		Map<Integer, Set<Integer>> dom=new HashMap<>();
		Set<Integer> universe=new TreeSet<>();
		for(BasicBlock2 b : cfg.getBlocks()) {
			universe.add(b.id);
		}
		for(int v : universe) {
			Set<Integer> tmp=new TreeSet<>();
			tmp.addAll(universe);
			dom.put(v, tmp);
		}
		int entryId=cfg.getEntryId();
		{
			Set<Integer> tmp=new TreeSet<>();
			tmp.add(entryId);
			dom.put(entryId, tmp);
		}
		// iterate the dominator sets until they no longer change
		while(true) {
			boolean isChanged=false;
			for(int n : universe) {
				if(n==entryId)continue;
				Set<Integer> tmp=new TreeSet<>();
				tmp.addAll(universe);
				BasicBlock2 node=cfg.getBlock(n);
				for(int p : node.callers) {
					// A block with no callers keeps the full set, so unreachable blocks seem to be
					// dominated by everything.
					tmp=SetUtils.intersection(tmp, dom.get(p));
				}
				tmp.add(n);
				if(!tmp.equals(dom.get(n))) {
					isChanged=true;
				}
				dom.put(n, tmp);
			}
			if(isChanged==false) {
				break;
			}
		}
		
		// the immediate dominator is the strict dominator that is dominated by all other strict dominators
		Map<Integer, Integer> idom=new HashMap<>();
		for(int v : universe) {
			if(v==entryId)continue;
			Set<Integer> tmp=new TreeSet<>();
			tmp.addAll(dom.get(v));
			tmp.remove(v);
			boolean isImmediateDominator=false;
			for(int candidate1 : tmp) {
				isImmediateDominator=true;
				
				for(int candidate2 : tmp) {
					if(candidate1!=candidate2 && !dom.get(candidate1).contains(candidate2)) {
						isImmediateDominator=false;
						break;
					}
				}
				if(isImmediateDominator) {
					idom.put(v, candidate1);
					break;
				}
			}
		}
		
		List<BlockGroup> loops=new ArrayList<>();
		for(int v : universe) {
			BasicBlock2 node=cfg.getBlock(v);
	        for(int h : dom.get(v)) {
	            if(node.successors.contains(h)) {
	            	
	            	loops.add(new BlockGroup(h, v));
	            }
	        }
		}
		

		for(BlockGroup loop : loops) {
			Set<Integer> a=new TreeSet<>();
			a.add(loop.latch);
			
			Set<Integer> b=new TreeSet<>();
			b.add(loop.header);
			
	        // The loop body is collected by walking predecessors back from the latch. The walk
	        // stops at the header because it was placed in b first.
	        while(!a.isEmpty()) {
	        	int i=a.iterator().next();
	        	b.add(i);
	        	BasicBlock2 block1=cfg.getBlock(i);
	        	for(int callerId : block1.callers) {
	        		a.add(callerId);
	        	}
	        	a=SetUtils.difference(a, b);
	        }
	        loop.blocks=b;
		}
		
		for(BlockGroup loop : loops) {
			int asd=loop.latch;
			Set<Integer> asd2=new TreeSet<>();
			asd2.add(asd);
	        // The path is the chain of immediate dominators from the latch up to the header. The
	        // chain ends at the header because the header dominates the latch.
	        while(asd!=loop.header) {
	        	asd=idom.get(asd);
	        	asd2.add(asd);
	        }
	        loop.path=asd2;
		}
		
		for(int i=0;i<loops.size();++i) {
			BlockGroup l1=loops.get(i);
			
			for(int j=0;j<loops.size();++j) {
				BlockGroup l2=loops.get(j);
				if(i==j)continue;
				// When another loop's path lies inside this one, those blocks are taken out, so
				// each path keeps only the blocks owned by its own loop.
				if(l1.path.containsAll(l2.path)) {
					l1.path=SetUtils.difference(l1.path, l2.path);
					log(l1+" contains nested loop "+l2);
				}
			}
		}
		for(BlockGroup loop : loops) {
			log("the filtered blocks of loop "+loop+" are "+loop.path);
		}
		return loops;
	}
	private void emitArrayAccess(Expression2 expr, int elementSize, int count) {
		context.emitArrayAccess(expr, elementSize, count);		
	}
	private void emitAccess(Expression2 expr,int sz) {
		context.emitAccess(expr, sz);
	}
	private void emitDynamicAccess(Expression2 start,int elementSize,Expression2 count) {
		context.emitDynamicAccess(start, elementSize, count);	
	}
}
