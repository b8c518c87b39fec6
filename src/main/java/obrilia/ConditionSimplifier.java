package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expects as input an expression that has a boolean return type. Returns
 * another expression that has the same meaning but may have a different
 * structure.
 */
public class ConditionSimplifier {
  private static final Log log = Log.get(ConditionSimplifier.class);

  private static final boolean VERBOSE = false;

  private static final boolean STRICT = false;

  public Expression2 simplify(Expression2 expr) {
    assert !expr.isMarked();

    ExpressionBuilder builder = new ExpressionConverter().convert(expr);

    // The truth table has 2^n rows, so more than 10 variables (over 1024 rows) returns the input
    // unchanged.
    if (builder.getVariables().size() > 10) {
      // we give up
      return expr;
    }

    builder.prepareVariables();
    ConstraintRewriter rewriter = builder.rewrite();
    TruthTable truthTable = buildTruthTable(rewriter);

    // the truth table is too large to be minimized
    final int maxSizeTrue = 130;
    if (truthTable.countTrue() > maxSizeTrue || truthTable.countDontCare() > 10000) {
      return expr;
    }

    CoverMinimizer minimizer = new CoverMinimizer(truthTable);
    SumOfProducts reducedForm = minimizer.minimize();

    rewriter.setRoot(toExpression(reducedForm));
    ExpressionBuilder simplifiedBuilder = rewriter.toExpressionBuilder();
    simplifiedBuilder.prepareVariables();
    Expression2 result = simplifiedBuilder.getExpression();
    // Equality means minimisation gained nothing, so the original instance is returned.
    if (result.equals(expr)) {
      // the old one is as simple, better use that
      return expr;
    }
    return result;
  }

  /**
   * Converts the minimised cover back into terms: each product becomes an And of its literals, and
   * the sum becomes an Or. The literal position i is the variable index.
   */
  private Term2 toExpression(SumOfProducts reducedForm) {
    List<Term2> items = new ArrayList<>();
    for (Term term : reducedForm) {
      if (term instanceof ConstantTerm) {
        ConstantTerm c = (ConstantTerm)term;
        items.add(new BoolConstant(c.getValue()));
      } else if (term instanceof ProductTerm) {
        ProductTerm prod = (ProductTerm)term;
        List<Term2> operands = new ArrayList<>();
        for (int i = 0; i < prod.literalCount(); ++i) {
          Literal lit = prod.getLiteral(i);
          if (lit == Literal.Normal) {
            operands.add(new NodeRef(new Variable(i)));
          } else if (lit == Literal.Negated) {
            operands.add(new NotTerm(new NodeRef(new Variable(i))));
          }
        }

        // A product term with no literals would be a constant, and those are filtered out before
        // the cover is built.
        assert !operands.isEmpty();
        if (operands.size() == 1) {
          items.add(operands.get(0));
        } else {
          items.add(new JunctionTerm(Connective.And, operands));
        }
      } else {
        throw new RuntimeException();
      }
    }
    assert !items.isEmpty();
    if (items.size() == 1) {
      return items.get(0);
    }
    return new JunctionTerm(Connective.Or, items);
  }

  /**
   * Row i assigns bit j of i to variable j; for example, row 5 sets variables 0 and 2 true.
   * Assignments that the comparison groups rule out are marked as don't care, so the minimiser may
   * use them freely.
   */
  private TruthTable buildTruthTable(ConstraintRewriter rewriter) {
    Map<Variable, VariableDefinition> variables = rewriter.getVariables();

    TruthTable table = new TruthTable((variables.size()));

    for (int i = 0; i < table.rowCount(); ++i) {
      Map<Variable, Boolean> assignment = bitsToAssignment(i, variables.size());
      OutputValue value;
      if (allGroupsConsistent(rewriter, assignment)) {
        value = rewriter.getRoot().evaluate(assignment) ? OutputValue.True : OutputValue.False;
      } else {
        value = OutputValue.DontMatter;
      }
      table.setOutput(i, value);
    }
    return table;
  }

  private boolean allGroupsConsistent(ConstraintRewriter rewriter, Map<Variable, Boolean> assignment) {
    for (List<VariableDefinition> group : rewriter.getGroups().values()) {
      if (!isGroupConsistent(group, assignment)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every ordered pair is checked, so areCompatible sees each pair in both argument orders.
   */
  private boolean isGroupConsistent(List<VariableDefinition> group, Map<Variable, Boolean> assignment) {
    for (VariableDefinition def1 : group) {
      boolean val1 = assignment.get(new Variable(def1.getIndex()));
      for (VariableDefinition def2 : group) {
        if (def2 == def1) {
          continue;
        }
        boolean val2 = assignment.get(new Variable(def2.getIndex()));

        if (!areCompatible(def2, val2, def1, val1)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * @return whether the conditions of def1 and def2 can evaluate to the given boolean values at the same time
   */
  private boolean areCompatible(VariableDefinition def1,
                                boolean val1,
                                VariableDefinition def2,
                                boolean val2) {
    if (def1.getType() == CompareKind.Equal &&
        def2.getType() == CompareKind.Equal) {
      // two equalities against different values cannot both be true
      assert def1.getValue() != def2.getValue();
      return !(val1 && val2);
    } else if (def1.getType().isLess() && def2.getType().isLess()) {
      if (def1.getSignedness() != def2.getSignedness()) {
        // we cannot reason anything about that, they might both be true or not
        return true;
      }
      assert def1.getValue() != def2.getValue();

      assert def1.isCompatibleWith(def2);
      CondCode cmp = def1.toComparison(CmpOp.LESS);

      boolean a, b;
      // Orders the two bounds; for example, with x<3 and x<5, x<3 being true forces x<5 to be
      // true.
      if (def1.getValue().compareWith(cmp, def2.getValue())) {
        // def1 < def2
        a = val1;
        b = val2;
      } else {
        // def2 < def1
        a = val2;
        b = val1;
      }

      // so if a is false then we know nothing
      // but if a is true, then we know b must also be true

      return !(a && !b);
    } else if (def1.getType().isLess() && def2.getType() == CompareKind.Equal) {
      return isSubsumed(def1, val1, def2, val2);
    } else if (def1.getType() == CompareKind.Equal && def2.getType().isLess()) {
      return isSubsumed(def2, val2, def1, val1);
    } else if (def1.getType() == CompareKind.ExpOnly || def2.getType() == CompareKind.ExpOnly) {
      return true;
    } else {
      throw new RuntimeException();
    }
  }

  private boolean isSubsumed(VariableDefinition def1, boolean val1, VariableDefinition def2, boolean val2) {
    // The equality x==c is false here, and that allows any outcome for the less-than comparison.
    if (!val2) {
      // this means that def2 is false
      // as that could be the case with any values of the variable, no reduction can be made
      return true;
    }

    // def2 holds, so check whether the outcome of def1 contradicts its value
    boolean one = val1 && def1.getValue().compareWith(def1.toComparison(CmpOp.LESS_EQUAL), def2.getValue());
    boolean two = !val1 && def1.getValue().compareWith(def1.toComparison(CmpOp.MORE), def2.getValue());

    return !(one || two);
  }

  private Map<Variable, Boolean> bitsToAssignment(int bits,
                                                  int count) {
    Map<Variable, Boolean> assignment = new HashMap<>();
    for (int j = 0; j < count; ++j) {
      // Bit j is tested with an int shift, which is fine for the at most 10 variables allowed by
      // simplify.
      assignment.put(new Variable(j), (bits & (1 << j)) != 0);
    }
    return assignment;
  }

}
