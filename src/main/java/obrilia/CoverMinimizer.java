/*
 * Reduces a truth table to a small sum of products. Rows whose output is false form the forbidden
 * set; don't-care rows may be absorbed freely. An all-false or all-true table becomes a single
 * constant term. Otherwise, terms from the table are repeatedly widened by dropping one literal at
 * a time to get prime implicants. A greedy cover then picks enough of them to cover every true
 * row.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements the Quine McCluskey algorithm. Can minimize a function specified
 * as a truth table.
 */
public class CoverMinimizer {
  private static final Log log = Log.get(CoverMinimizer.class);

  private final TruthTable truthTable;
  /**
   * Row numbers of the table's false rows. A term is acceptable only if it covers none of them,
   * which lets terms spread over don't-care rows.
   */
  private final List indices;

  public CoverMinimizer(TruthTable truthTable) {
    this.truthTable = truthTable;
    indices = new ArrayList(truthTable.falseMinterms());
  }

  public SumOfProducts minimize() {
    int f = truthTable.countTrue();
    int g = truthTable.countFalse();

    SumOfProducts result = new SumOfProducts();
    // No true rows means false everywhere a value matters, and no false rows means true
    // everywhere, so no search is needed.
    if (f == 0) {
      result.add(new ConstantTerm(false));
    } else if (g == 0) {
      result.add(new ConstantTerm(true));
    } else {
      SumOfProducts initial = truthTable.toSumOfProducts();
      result = reduceCover(initial);
    }

    return result;
  }


  private SumOfProducts reduceCover(SumOfProducts cover) {
    List<Term> terms = new ArrayList<>();
    for (Term term : cover) {
      terms.add(term);
    }

    List<Term> primeImplicants = generatePrimeImplicants(terms);
    List<Term> nonConstantTerms = nonConstantTerms(primeImplicants);
    List<Term> reducedCover = greedyCover(nonConstantTerms);
    assert !reducedCover.isEmpty();

    SumOfProducts result = new SumOfProducts();
    for (Term term : reducedCover) {
      result.add(term);
    }
    return result;
  }

  /**
   * Greedy approximation of the set cover problem.
   */
  private List<Term> greedyCover(List<Term> coverCandidates) {
    // Ends when every true row is covered. The assert relies on the prime implicants jointly
    // covering all true rows, since each row's own term is widened only through valid merges.
    Set<Integer> trueMinterms = truthTable.trueMinterms();
    Set<Integer> coveredPoints = new HashSet<>();
    List<Term> coverTerms = new ArrayList<>();

    while (!coveredPoints.equals(trueMinterms)) {
      // pick the term which covers the most new points

      Set maxSet = null;
      int maxIndex = -1;

      for (int i = 0; i < coverCandidates.size(); ++i) {
        Term cur = coverCandidates.get(i);
        Set<Integer> newPoints = newlyCoveredPoints(trueMinterms, coveredPoints, cur);
        if (newPoints.isEmpty()) {
          continue;
        }
        // A strict comparison means a tie keeps the earlier candidate. For example, with true rows
        // {1,2,3} and candidates covering {1,3}, {3} and {2}, the picks are {1,3} then {2}, and
        // {3} is never chosen.
        if (maxSet == null || newPoints.size() > maxSet.size()) {
          maxSet = newPoints;
          maxIndex = i;
        }
      }

      assert maxSet != null;
      coveredPoints.addAll(maxSet);
      coverTerms.add(coverCandidates.remove(maxIndex));
    }

    return coverTerms;
  }

  /**
   * @return points included in set 'allPoints', but not in set 'coveredPoints', that are covered by 'cur'
   */
  private Set<Integer> newlyCoveredPoints(Set<Integer> allPoints,
                                          Set<Integer> coveredPoints,
                                          Term cur) {
    Set<Integer> newlyCovered = new HashSet<>();
    for (int point : allPoints) {
      if (coveredPoints.contains(point)) {
        continue;
      }

      if (cur.covers(point)) {
        newlyCovered.add(point);
      }
    }
    return newlyCovered;
  }

  private List<Term> nonConstantTerms(List<Term> terms) {
    List<Term> nonConstant = new ArrayList<>();
    for (Term term : terms) {
      if (!term.isConstant()) {
        nonConstant.add(term);
      }
    }
    return nonConstant;
  }

  private List generatePrimeImplicants(List input) {
    // Constant terms are removed first because every term in a stage is cast to ProductTerm below.
    Set<Term> current = new HashSet<>(nonConstantTerms(input));
    Set<Term> primeImplicants = new TreeSet<>(current);

    int step = 0;
    while (!current.isEmpty()) {
      Set<Term> nextStage = new TreeSet<>();

      if (log.isDebugEnabled()) {
      }

      ++step;
      for (Term cur1 : current) {
        ProductTerm term1 = (ProductTerm) cur1;

        boolean wasUsed = false;
        for (int i = 0, termSize = term1.literalCount(); i < termSize; ++i) {
          Literal lit1 = term1.getLiteral(i);
          if (lit1 != Literal.Normal && lit1 != Literal.Negated) {
            continue;
          }

          // If flipping one literal still covers no false row, the term with that literal dropped
          // is valid too. For example, with a∧b and a∧¬b true and both ¬a rows false, each merges
          // into a. Flipping a gives ¬a, which covers false rows, so a is never widened and stays
          // prime.
          Literal negated = lit1 == Literal.Normal ? Literal.Negated : Literal.Normal;
          ProductTerm changed = new ProductTerm(term1, i, negated);
          if (isValidTerm(changed)) {
            ProductTerm merged = new ProductTerm(term1, i, Literal.NotPresent);
            nextStage.add(merged);
            wasUsed = true;
          }
        }

        if (wasUsed) {
          // A term that merged is not prime and leaves the result. Every term in current was added
          // to primeImplicants beforehand, so a failed removal means that order was broken.
          if (!primeImplicants.remove(term1)) {
            throw new IllegalArgumentException();
          }
        }
      }
      primeImplicants.addAll(nextStage);
      // Each stage drops one literal, so the loop ends once a stage produces no merges.
      current = new HashSet<>(nextStage);
    }
    return new ArrayList<Term>(primeImplicants);
  }

  private boolean isValidTerm(ProductTerm term) {
    for (Object i : indices) {
      if (term.covers((Integer)i)) {
        return false;
      }
    }
    return true;
  }
}
