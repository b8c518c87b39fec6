/*
 * Captures, for three registers at once, the use list and the single definition that a
 * DataflowResult reports for each, so later code can read them without asking the dataflow again.
 * All six values are fixed at construction.
 */
package obrilia;

import java.util.List;

class BlockTriplet {
   final Register firstBlock;
   final Register secondBlock;
   final Register thirdBlock;
   final List firstSuccessors;
   final List secondSuccessors;
   final List thirdSuccessors;
   final ExpressionOccurrence firstPredecessors;
   final ExpressionOccurrence secondPredecessors;
   final ExpressionOccurrence thirdPredecessors;

   BlockTriplet(Register firstBlock, Register secondBlock, Register thirdBlock, DataflowResult dataflow) {
      this.firstBlock = firstBlock;
      this.secondBlock = secondBlock;
      this.thirdBlock = thirdBlock;
      // getDefinition is looked up twice per register, once here for the uses and once below for
      // the single definition.
      this.firstSuccessors = dataflow.getDefinition(firstBlock).getUses();
      this.secondSuccessors = dataflow.getDefinition(secondBlock).getUses();
      this.thirdSuccessors = dataflow.getDefinition(thirdBlock).getUses();
      this.firstPredecessors = dataflow.getDefinition(firstBlock).getSingleDefinition();
      this.secondPredecessors = dataflow.getDefinition(secondBlock).getSingleDefinition();
      this.thirdPredecessors = dataflow.getDefinition(thirdBlock).getSingleDefinition();
   }
}
