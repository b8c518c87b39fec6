/*
 * Models one block of a control flow graph as an ordered list of statements plus a list of
 * outgoing branches, with subclasses adding their own checks through validateSpecific. process
 * runs the structural checks in reset and then, when assertions are enabled, checks the block
 * against its owning ControlFlowGraph. The included flag, set by normalize, changes behavior
 * across the class: it exempts a block from the default-jump rule, suppresses its header when
 * printing, and is what isUnreachable reports. printFooter writes the block as one builder-style
 * line, while printBody hands statement rendering to a CodeGenerator configured from the current
 * Config.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class BasicBlock extends GraphNode implements Replaceable {

   /**
    * Starts false; normalize sets it and nothing in this class clears it again.
    */
   private boolean included;
   private boolean called;
   private boolean tailLoopJumps;
   /**
    * Statements in execution order; sortInstructions moves the special ones to the front. Being
    * final, the statements alias always refers to this same list.
    */
   public final List<Stmt> instructions = new ArrayList();
   /**
    * Outgoing branches; reset allows at most one unconditional entry, and printFooter lists
    * targets in this list's order.
    */
   public final List<Branch> jumps = new ArrayList();
   /** The same two lists, under the names that most callers read. */
   public final List<Stmt> statements = instructions;
   public final List<Branch> branches = jumps;
   protected BasicBlock(int id) {
      super(id);
   }
   
   /**
    * Copies the elements into the existing list instead of swapping lists, so the statements alias
    * sees the new contents too.
    */
   public void setInstructions(List instructions) {
      this.instructions.clear();
      this.instructions.addAll(instructions);
   }
   
   @Override
   public SortedSet getDependencies() {
      // A TreeSet returns the targets in natural order, and a target reached by two jumps appears
      // only once.
      SortedSet result = new TreeSet();
      for (Iterator it = jumps.iterator(); it.hasNext();) {
         Branch jump = (Branch) it.next();
         result.add(jump.getTarget());
      }
      return result;
   }

   
   @Override
public void printBody(CodeWriter writer, ControlFlowGraph function) {
      PrintOptions opts = Config.current.formatter;
      // A fresh CodeGenerator is built on every call from the current Config's formatter, and this
      // block is emitted at indent level 1.
      new CodeGenerator(function, Symbol.forAddress(AddressFactory.of(0x12345L)), writer, null, opts, DecompilerContext.INSTANCE.getContext()).emitBlock(this, 1);
   }

   @Override
   public void printFooter(CodeWriter writer, ControlFlowGraph function) {
      // Writes one chained line; e.g. non-entry block 3 with statements not ending in a return and
      // jumps to 5 and 9 prints createBlock(3).body().jumps(5, 9); .
      writer.print(0, "createBlock(" + getId() + ")");
      if (function.getEntryId() == getId()) {
         writer.print(0, ".isEntryBlock()");
      }
      if (!instructions.isEmpty()) {
      	writer.print(0, ".body()");
      	// A block with no statements prints neither body() nor returns().
      	if (instructions.get(instructions.size() - 1) instanceof ReturnStmt) {
      		writer.print(0, ".returns()");
      	}
      }
      if (!jumps.isEmpty()) {
         List jumpTargetStrings = new ArrayList();
         for (Iterator it = jumps.iterator(); it.hasNext();) {
            Branch jump = (Branch) it.next();
            jumpTargetStrings.add(String.valueOf(jump.getTarget()));
         }
         // Singular jump( for one target, jumps( for two or more.
         if (jumpTargetStrings.size() == 1) {
         	writer.print(0, ".jump(");
         } else {
         	writer.print(0, ".jumps(");
         }
	      writer.print(0, StringUtil2.join(jumpTargetStrings, ", ") + ")");
      }
      writer.println(0, ";");
   }
   /**
    * Returns true at the first unconditional branch; an empty jump list gives false.
    */
   public boolean hasDefaultJump() {
      for (Iterator it = jumps.iterator(); it.hasNext();) {
         Branch jump = (Branch) it.next();
         if (jump.isUnconditional()) {
            return true;
         }
      }
      return false;      
   }
   public boolean endsWithReturn() {
      // The emptiness check comes first so an empty block yields false instead of an index error.
      return !instructions.isEmpty() && instructions.get(instructions.size() -1 ) instanceof ReturnStmt;
   }
   public boolean isIncluded() {
      return included;
   }
   public void normalize() {
      this.included = true;
   }

   /**
    * A reachable block that no other block passes control to.
    */
   public boolean isEntry() {
      return outgoing.isEmpty() && !included;
   }

   /**
    * A block that passes control to no other block.
    */
   public boolean isExit() {
      return jumps.isEmpty();
   }

   /**
    * The head of a loop: a block that itself or a later block, by id, passes control to.
    */
   public boolean isLoopHeader() {
      return !outgoing.isEmpty() && outgoing.last() >= id;
   }

   /**
    * An included block is one that no other block passes control to.
    */
   @Override
   public boolean isUnreachable() {
      return included;
   }

   @Override
   public final void reset() {
      // Included blocks and blocks whose last statement is a return are exempt; any other block
      // without an unconditional branch throws.
      if (!isIncluded() && !endsWithReturn() && !hasDefaultJump()) {
         throw new RuntimeException("assertion error: The block " + id + " contains no default jump");
      }
      // More than one unconditional branch also throws, so a block that passes has zero or one.
      int defaultJumpCount = 0;
      for (Iterator it = jumps.iterator(); it.hasNext();) {
         Branch jump = (Branch) it.next();
         if (jump.isUnconditional()) {
            defaultJumpCount++;
         }
      }
      if (defaultJumpCount > 1) {
         throw new RuntimeException("Block " +id + " contains " + defaultJumpCount + " default jumps.");
      }
      // The subclass hook runs only after both common checks have passed.
      validateSpecific();
   }
   
   protected abstract void validateSpecific();

   @Override
   public final void process(ControlFlowGraph g) {
      // reset throws on a malformed block before the checks below; those assert statements run
      // only when the JVM has assertions enabled.
      reset();
      if (isIncluded()) {
         assert outgoing.isEmpty() : this + " included=" + isIncluded() + " called=" + outgoing.size();
      }
      if (!isIncluded()) {
         // Each jump target of a non-included block must resolve through g to a reachable block.
         for (Branch jump : (List<Branch>) jumps) {
            assert g.getBlock(jump.getTarget()).isReachable();
         }
      }
   }

   @Override
   public void printHeader(CodeWriter writer, int indent, int ordinalNr) {
      if (!isIncluded()) {
         super.printHeader(writer, indent, ordinalNr);
      }
   }
   /**
    * Stable partition: special statements move to the front and both groups keep their relative
    * order, e.g. [s1, n1, s2, n2] with s special becomes [s1, s2, n1, n2].
    */
   public void sortInstructions() {
      List instructionsWithoutAddress = new ArrayList();
      List instructionsWithAddress = new ArrayList();
      for (Iterator<Stmt> it = instructions.iterator(); it.hasNext();) {
         Stmt instr = it.next();
         if (instr.isSpecial()) {
            instructionsWithoutAddress.add(instr);
         } else {
            instructionsWithAddress.add(instr);
         }
      }
      instructions.clear();
      instructions.addAll(instructionsWithoutAddress);
      instructions.addAll(instructionsWithAddress);
      assert isOrdered(instructions);
      return;
   }
   /**
    * Returns false as soon as a special statement follows a non-special one; an empty list counts
    * as ordered.
    */
   protected boolean isOrdered(List instructions) {
      boolean onlyVirtualSoFar = true;
      for (Iterator<Stmt> it = instructions.iterator(); it.hasNext();) {
         Stmt instr = it.next();
         if (instr.isSpecial()) {
            if (!onlyVirtualSoFar) {
               return false;
            }
         } else {
            onlyVirtualSoFar = false;
         }
      }
      return true;
   }
   
   public boolean isCalled() {
      return called;
   }
   
   public void setCalled(boolean called) {
      this.called = called;
   }

   /**
    * Marks a block that holds the jumps taken out of the last item of a tail-controlled loop.
    */
   public void setTailLoopJumps(boolean tailLoopJumps) {
      this.tailLoopJumps = tailLoopJumps;
   }
   @Override
   public boolean replaceExprs(ContextReplacer repl) {
      boolean result = false;
      // Keeps looping after a statement reports a change, so every statement gets the replacer.
      for (Stmt instr : (List<Stmt>) instructions) {
         if (instr.replaceExprs(repl)) {
            result = true;
         }
      }
      // The non-short-circuit | makes applyReplacer run even when result is already true; with ||
      // the branches would be skipped.
      return result | applyReplacer(repl);
   }

   /**
    * Reports whether any branch changed; protected and non-final, so subclasses may override it.
    */
   protected boolean applyReplacer(ContextReplacer repl) {
      boolean result = false;
      for (Branch jump : (List<Branch>) jumps) {
         if (jump.replaceExprs(repl)) {
            result = true;
         }
      }
      return result;
   }
   
}
