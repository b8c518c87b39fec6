/*
 * Scans a control flow graph for shapes that transforms rewrite: forwarding blocks, blocks cheap
 * enough to duplicate, if/else fans, repeated branches to one target, counted loops and cycles.
 * Each finder walks all blocks, calls process on each before reading it, mostly skips included
 * blocks, and returns a new list of pattern objects. The pattern objects keep a reference back to
 * this finder to read its graph. Reachability sets are computed once in the constructor and used
 * only by findGeneralLoops, so cycle detection reflects the graph as it was when the finder was
 * built.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

public class PatternFinder {

  /**
   * Id that LoopPattern adds as the outside source of the entry block; it is compared with chain
   * ids like any other block id.
   */
  public static final int EXIT_BLOCK_ID = 9999;

  private static final Log LOG = Log.get(PatternFinder.class);
  final ControlFlowGraph<? extends BasicBlock> graph;
  private final ProgramData ownerInfo;

  private final DataFlowSets reachability;

  private final ProblemLogger log = new ProblemLogger();

  public PatternFinder(ControlFlowGraph<? extends BasicBlock> graph, ProgramData ownerInfo) {
    this.graph = graph;
    this.ownerInfo = ownerInfo;
    reachability = graph.computeDataFlow();
  }

  /**
   * Each hit pairs the forwarding block with its only branch target, and included blocks are
   * skipped even when they are empty.
   */
  public List findReflectingBlocks() {
    // A block without statements and with a single branch only forwards to its target
    List list = new ArrayList();
    for (BasicBlock block : graph.getBlocks()) {
      block.process(graph);
      if (block.isIncluded()) {
        continue;
      }
      if (!block.statements.isEmpty()) {
        continue;
      }
      if (block.branches.size() != 1) {
        continue;
      }
      list.add(new ReflectEdge(block.id, ((Branch) block.branches.get(0)).getTarget()));
    }
    logInfo("found " + list.size() + " reflecting block: " + list);
    return list;
  }

  // Simple copy of statements and branches to all callers of the said block
  public List findBlocksToDuplicate(int maxStatements, int maxSuccessors) {
    // A block qualifies when it has at most maxStatements statements, between 2 and maxSuccessors
    // entries in its outgoing set, and only statements that isDuplicable accepts. With limits 3
    // and 4, a block with 2 statements and 5 outgoing entries is skipped.
    List candidates = new ArrayList();
    for (BasicBlock block : graph.getBlocks()) {
      block.process(graph);
      if (block.isIncluded()) {
        continue;
      }
      int statementCount = block.statements.size();
      if (statementCount > maxStatements) {
        continue;
      }
      int successorCount = block.outgoing.size();
      if (successorCount < 2
          || successorCount > maxSuccessors) {
        continue;
      }
      if (!isDuplicable(block)) {
        continue;
      }
      candidates.add(new DuplicationCandidate(block.id, statementCount, successorCount));
    }
    logInfo("found " + candidates.size() + " blocks to duplicate: " + candidates);
    return candidates;
  }

  /**
   * Every statement must be either an assignment whose source has a shallow or deep match for
   * ownerInfo, or a trivial ArtElement. Any other statement rejects the block, and an empty block
   * passes.
   */
  private boolean isDuplicable(BasicBlock block) {
    for (Stmt statement : block.statements) {
      if (statement instanceof AssignStmt) {
        AssignStmt assign = (AssignStmt) statement;
        if (!assign.getSrc().hasShallowMatch(ownerInfo)
            && !assign.getSrc().hasDeepMatch(ownerInfo)) {
          continue;
        }
      } else if (statement instanceof ArtElement) {
        ArtElement artElement = (ArtElement) statement;
        if (artElement.isTrivial()) {
          continue;
        }
      }
      return false;
    }
    return true;
  }

  // This generic pattern matches any assortment of if
  //    Block1 ->   Block2 ... Block3
  //  so simply:
  //    Block1 -> Block{2,3..}
  public List findGeneralIfElse() {
    List list = new ArrayList();
    for (BasicBlock block : graph.getBlocks()) {
      block.process(graph);
      if (block.isIncluded()) {
        continue;
      }
      List targets = new ArrayList();
      for (Branch edge : block.branches) {
        targets.add(edge.getTarget());
      }
      addIfElse(list, block.id, targets);
    }
    logInfo("found " + list.size() + " GeneralIfElse: " + list);
    return list;
  }

  /**
   * Groups one start block's targets by the single block each leads on to. A target counts only
   * when it is not included, has exactly one entry in each of its outgoing and incoming sets, and
   * that incoming entry is not blockId; backlinks keeps -1 for targets that fail. A join is
   * accepted when at least two targets lead to it, or when one does and the start block also
   * branches to the join directly.
   */
  public void addIfElse(List list, int blockId, List targets) {
    int targetCount = targets.size();
    if (targetCount < 2) {
      return;
    }

    int[] backlinks = new int[targetCount];
    for (int i = 0; i < backlinks.length; i++) {
      backlinks[i] = -1;
    }

    ClassUsageTracker usageCounter = new ClassUsageTracker();
    for (int i = 0, targetsSize = targets.size(); i < targetsSize; i++) {
      int target = (Integer) targets.get(i);
      BasicBlock blockJoin = graph.getBlock(target);
      if (blockJoin.isIncluded()) {
        continue;
      }
      if (blockJoin.outgoing.size() != 1) {
        continue;
      }
      if (blockJoin.incoming.size() != 1) {
        // those with multiple incoming blocks could join an if stmt,
        //  but because of shortness they more likely contain only
        //  a loop and get skipped
        continue;
      }
      int backlink = (int) blockJoin.incoming.first();
      // The shortest path is the direct one, but skip it when finding joint
      if (backlink == blockId) {
        continue;
      }
      backlinks[i] = backlink;
      usageCounter.record(backlink);
    }
    // For targets [4,5,6] where 4 and 5 both lead to 6, backlinks is [6,6,-1], giving one pattern
    // with join 6 and if blocks {4,5}. If only 4 led to 6, the direct branch to 6 would still
    // accept the join, with {4}.
    for (int backlink : (Set<Integer>) usageCounter.values()) {
      int count = usageCounter.count(backlink);
      if (count < 2
          && (count != 1 || !targets.contains(backlink))) {
        continue;
      }

      Set ifBlocks = new HashSet();
      for (int i = 0, targetsSize = targets.size(); i < targetsSize; i++) {
        int target = (Integer) targets.get(i);
        if (backlinks[i] == backlink) {
          ifBlocks.add(target);
        }
      }

      list.add(new IfElsePattern(this, blockId, backlink, ifBlocks));
    }
  }


  /**
   * Counts branches per target and adds one pattern for each target reached two or more times, so
   * branches to [7,8,7] yield one pattern for target 7. When a block has several such targets,
   * their order follows HashMap iteration.
   */
  public List findGeneralBoolOr() {
    List list = new ArrayList();
    for (BasicBlock block : graph.getBlocks()) {
      block.process(graph);
      if (block.isIncluded()) {
        continue;
      }
      if (block.branches.size() < 2) {
        continue;
      }

      Map edgesToTarget = new HashMap();
      for (Object o : block.branches) {
        Branch edge = (Branch) o;
        int target = edge.getTarget();
        if (!edgesToTarget.containsKey(target)) {
          edgesToTarget.put(target, 0);
        }
        edgesToTarget.put(target, (Integer) edgesToTarget.get(target) + 1);
      }

      for (Object o : edgesToTarget.entrySet()) {
        Map.Entry entry = (Map.Entry) o;
        if ((Integer) entry.getValue() >= 2) {
          list.add(new BoolOrPattern(this, block.id, (Integer) entry.getKey()));
        }
      }
    }
    logInfo("found " + list.size() + " GeneralBoolOr: " + list);
    return list;
  }

  /**
   * Unlike the other finders, this one does not skip included blocks, and it rethrows any failure
   * with the block id attached.
   */
  public List findGeneralFor() {
    List list = new ArrayList();
    for (BasicBlock block : graph.getBlocks()) {
      block.process(graph);
      try {
        for (Object obj : findLoopStatements(block)) {
          ExprStmt exprStmt = (ExprStmt) obj;
          addForPattern(list, exprStmt, block);
        }
      } catch (Throwable ex) {
        throw new RuntimeException("Exception in block " + block.id, ex);
      }
    }
    logInfo("found " + list.size() + " GeneralFor: " + list);
    return list;
  }

  /**
   * Accepts only a one-bit comparison with an integer constant in child 0 or child 2, taking the
   * other child as other. When both children are constants, child 2 becomes other.
   */
  private void addForPattern(List list, ExprStmt exprStmt, BasicBlock currentBlock) {
    if (!(exprStmt.getExpr() instanceof ComparisonSimplifier)) {
      return;
    }
    ComparisonSimplifier cmp = (ComparisonSimplifier) exprStmt.getExpr();
    if (cmp.size != ValueType.Bit) {
      return;
    }
    // Has constant
    Expression2 other;
    Expression2 curEx1 = cmp.getChild(0);
    Expression2 curEx2 = cmp.getChild(2);
    if (curEx1 instanceof IntConstant) {
      other = curEx2;
    } else if (curEx2 instanceof IntConstant) {
      other = curEx1;
    } else {
      return;
    }
    assert findAssignments(other, currentBlock).isEmpty();

    // Find comparison target
    BasicBlock targetBlock = graph.getBlock(exprStmt.getTargetId());
    List setters = findAssignments(other, targetBlock);
    if (setters.size() == 1) {
      AssignStmt set1 = (AssignStmt) setters.get(0);
      if (set1.getSrc() instanceof Register) {
        Register pointer = (Register) set1.getSrc();
        setters = findAssignments(pointer, graph.getBlock(exprStmt.getTargetId()));
        assert setters.size() == 1;
        AssignStmt copy = (AssignStmt) setters.get(0);

        setters = findAssignments(pointer, currentBlock);
        if (setters.size() == 1) {
          AssignStmt update = (AssignStmt) setters.get(0);
          // The constructor receives the current block's assignment to the register first, then
          // set1, then the target block's assignment to the register.
          list.add(new ForPattern(currentBlock.id, exprStmt, update, set1, copy));
        } else {
          log.logProblem("Setters of " + pointer + " in block " + currentBlock + " are " + setters);
        }
      }
    }
  }

  /**
   * Matches assignments by equals on the destination, ignoring any with a null destination, and
   * keeps statement order.
   */
  private List findAssignments(Expression2 other, BasicBlock block) {
    List setters = new ArrayList();
    for (Stmt childStmt : block.statements) {
      if (childStmt instanceof AssignStmt) {
        AssignStmt assign = (AssignStmt) childStmt;
        if (assign.getDest() != null && other.equals(assign.getDest())) {
          setters.add(assign);
        }
      }
    }
    return setters;
  }

  private List findLoopStatements(BasicBlock block) {
    List statements = new ArrayList();
    for (Stmt statement : block.statements) {
      if (statement instanceof ExprStmt) {
        statements.add((ExprStmt) statement);
      }
    }
    return statements;
  }


  private void logInfo(String text) {
  }

  public List findGeneralLoops() {
    List loops = new ArrayList();
    for (BasicBlock block : graph.getBlocks()) {
      block.process(graph);
      if (block.isIncluded()) {
        continue;
      }

      // A branch is taken as closing a cycle when block.compare(target) is zero or more. The chain
      // is then every block that is in both this block's backward set and its forward set.
      for (Branch link : block.branches) {
        BasicBlock target = graph.getBlock(link.getTarget());
        if (block.compare(target) < 0) {
          continue;
        }
        // We have a cycle, find all blocks
        SortedSet chain = new TreeSet();
        for (BasicBlock current : graph.getBlocks()) {
          if (reachability.getBackwardSet(block).get(current.getId())
              && reachability.getForwardSet(block).get(current.getId())) {
            chain.add(current.getId());
          }
        }
        if (chain.isEmpty()) {
          continue;
        }

        LoopPattern loopPattern = new LoopPattern(this, chain);
        if (!loops.contains(loopPattern)) {
          loops.add(loopPattern);
          // Sub-cycles are enumerated only for chains under 7 blocks, since the depth-first search
          // in searchChains can visit every simple path inside the chain.
          if (loopPattern.chain.size() < 7) {
            addLoopChains(loops, loopPattern);
          }
        }
      }
    }
    logInfo("found " + loops.size() + " GeneralLoops: " + loops);
    return loops;
  }

  private void addLoopChains(List loops, LoopPattern loopPattern) {
    Stack stack = new Stack();
    for (Object obj : loopPattern.chain) {
      int chainStart = (Integer) obj;
      stack.push(chainStart);
      searchChains(loops, loopPattern, stack);
      stack.pop();
    }
  }

  /**
   * Extends the path on the stack along branches that stay inside the chain, never deeper than the
   * chain size. A branch back to a block already on the stack closes a cycle.
   */
  private void searchChains(List loops, LoopPattern loopPattern, Stack stack) {
    if (stack.size() < loopPattern.chain.size()) {
      int blockId = (int) stack.peek();
      BasicBlock block = graph.getBlock(blockId);
      for (Branch link : block.branches) {
        if (!loopPattern.chain.contains(link.getTarget())) {
          continue;
        }
        if (stack.contains(link.getTarget())) {
          addCycle(loops, stack, link.getTarget());
        } else {
          stack.push(link.getTarget());
          searchChains(loops, loopPattern, stack);
          stack.pop();
        }
      }
    }
  }

  /**
   * The cycle runs from the first occurrence of startChainEl on the stack to the top. With stack
   * [3,4,5] and a branch 5 -> 4 it is {4,5}, which is added unless an equal chain is already
   * listed.
   */
  private void addCycle(List loops, Stack stack, int startChainEl) {
    SortedSet chain = new TreeSet();
    for (int i = stack.indexOf(startChainEl); i < stack.size(); i++) {
      chain.add((Integer) stack.get(i));
    }
    LoopPattern loopPattern = new LoopPattern(this, chain);
    if (!loops.contains(loopPattern)) {
      loops.add(loopPattern);
    }
  }

}
