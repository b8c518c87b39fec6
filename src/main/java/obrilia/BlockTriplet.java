package obrilia;

import java.util.List;

/**
 * Holds three register expressions with the successors and predecessors of each definition, read
 * once from dataflow when built.
 */
class BlockTriplet {
   final RegisterExpr firstBlock;
   final RegisterExpr secondBlock;
   final RegisterExpr thirdBlock;
   final List firstSuccessors;
   final List secondSuccessors;
   final List thirdSuccessors;
   final ExpressionOccurrence firstPredecessors;
   final ExpressionOccurrence secondPredecessors;
   final ExpressionOccurrence thirdPredecessors;

   BlockTriplet(RegisterExpr firstBlock, RegisterExpr secondBlock, RegisterExpr thirdBlock, DataflowResult dataflow) {
      this.firstBlock = firstBlock;
      this.secondBlock = secondBlock;
      this.thirdBlock = thirdBlock;
      // Each lookup assumes dataflow has a definition for the register.
      this.firstSuccessors = dataflow.getDefinition(firstBlock).getSuccessors();
      this.secondSuccessors = dataflow.getDefinition(secondBlock).getSuccessors();
      this.thirdSuccessors = dataflow.getDefinition(thirdBlock).getSuccessors();
      this.firstPredecessors = dataflow.getDefinition(firstBlock).getPredecessors();
      this.secondPredecessors = dataflow.getDefinition(secondBlock).getPredecessors();
      this.thirdPredecessors = dataflow.getDefinition(thirdBlock).getPredecessors();
   }
}
