/*
 * Orders duplication candidates by (successorCount - 1) * statementCount, smallest first, then by
 * block id. For example, 3 successors with 2 statements gives 4, which sorts after 2 successors
 * with 3 statements, giving 3.
 */
package obrilia;

import java.util.Comparator;

class DuplicationComparator implements Comparator {
  public int compareCandidates(DuplicationCandidate left, DuplicationCandidate right) {
    int leftEstimate = (left.successorCount - 1) * left.statementCount;
    int rightEstimate = (right.successorCount - 1) * right.statementCount;
    if (leftEstimate < rightEstimate) {
      return -1;
    } else if (leftEstimate > rightEstimate) {
      return 1;
    }
    return left.blockId - right.blockId;
  }

  @Override
  public int compare(Object left, Object right) {
    return compareCandidates((DuplicationCandidate) left, (DuplicationCandidate) right);
  }
}
