/*
 * Gathers expression nodes reached through the inherited visitor into two lists, split by the
 * marked flag passed to the visitDrawable callback. The add, addElement, addBranch, collect and
 * collectFrom methods only start a visit from a statement, branch, block or graph. The getters
 * then join the lists, plain items before marked ones, and hand them to NodeUtils to produce node
 * sets or ordered lists.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ItemStore extends ElementVisitor
{
   /**
    * Both lists only grow: nothing clears them, so repeated collection accumulates, and a node
    * delivered twice is stored twice.
    */
   public final List<Expression2> plainItems = new ArrayList();
   public final List markedItems = new ArrayList();

   public ItemStore()
   {
      super(false);
   }

   @Override
   public void visitDrawable(Expression2 node, boolean marked)
   {
      // Null nodes are not expected here; with assertions disabled a null would be stored.
      assert(node != null);
      if (marked)
      {
         markedItems.add(node);
      }
      else
      {
         plainItems.add(node);
      }
   }

   public void add(Stmt statement)
   {
      visitElement(statement);
   }

   public void add(Branch branch)
   {
      visitAnnotation(branch);
   }

   public void add(BasicBlock block)
   {
      visitNode(block);
   }

   public void addElement(Stmt statement)
   {
      add(statement);
   }

   public void addBranch(Branch branch)
   {
      add(branch);
   }

   public void collect(BasicBlock block)
   {
      visitNode(block);
   }

   public void collect(ControlFlowGraph graph)
   {
      visitPage(graph);
   }

   public void collectFrom(ControlFlowGraph graph)
   {
      visitPage(graph);
   }

   /**
    * Every node of the collected expressions, whose transient state a caller may reset.
    */
   public Set getTemporaries()
   {
      // Returns the same result as findRegisters and getAllSet.
      return getAllSet();
   }

   /**
    * Every node of the collected expressions; the registers are among them.
    */
   public Set findRegisters()
   {
      return getAllSet();
   }

   public List getAllItems()
   {
      // A new list is built on every call, plain items first and then marked ones.
      List items = new ArrayList();
      items.addAll(plainItems);
      items.addAll(markedItems);
      return items;
   }

   public Set getPlainSet()
   {
      // The cast to a raw Collection lets the typed list pass where NodeUtils takes a plain
      // Collection.
      return NodeUtils.collectNodesFromAll((Collection) plainItems);
   }

   public Set<Expression2> getMarkedSet()
   {
      return NodeUtils.collectNodesFromAll((Collection) markedItems);
   }

   public List getMarkedList()
   {
      return NodeUtils.orderNodes(markedItems);
   }

   public Set getAllSet()
   {
      return NodeUtils.collectNodesFromAll((Collection) getAllItems());
   }

   public List getAllList()
   {
      return NodeUtils.orderNodes(getAllItems());
   }
}
