package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoverMinimizerTest {

	private static List<Term> terms(SumOfProducts sum) {
		List<Term> result = new ArrayList<>();
		for (Term term : sum) {
			result.add(term);
		}
		return result;
	}

	private static boolean covers(List<Term> cover, int row) {
		for (Term term : cover) {
			if (term.covers(row)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void orOfTwoVariablesNeedsOneLiteralPerTerm() {
		TruthTable table = new TruthTable(2);
		table.setOutput(0, OutputValue.False);
		table.setOutput(1, OutputValue.True);
		table.setOutput(2, OutputValue.True);
		table.setOutput(3, OutputValue.True);

		List<Term> cover = terms(new CoverMinimizer(table).minimize());

		assertEquals(2, cover.size());
		for (Term term : cover) {
			ProductTerm product = (ProductTerm) term;
			int present = 0;
			for (int i = 0; i < product.literalCount(); i++) {
				if (product.getLiteral(i) != Literal.NotPresent) {
					present++;
				}
			}
			assertEquals(1, present);
		}
		for (int row = 0; row < 4; row++) {
			assertEquals(table.getOutput(row) == OutputValue.True, covers(cover, row));
		}
	}

	@Test
	public void dontCareRowIsAbsorbedButFalseRowsStayUncovered() {
		// Only a and b true is needed; a alone may go either way, so the cover drops b.
		TruthTable table = new TruthTable(2);
		table.setOutput(0, OutputValue.False);
		table.setOutput(1, OutputValue.DontMatter);
		table.setOutput(2, OutputValue.False);
		table.setOutput(3, OutputValue.True);

		List<Term> cover = terms(new CoverMinimizer(table).minimize());

		assertEquals(1, cover.size());
		assertTrue(covers(cover, 3));
		assertTrue(covers(cover, 1));
		assertFalse(covers(cover, 0));
		assertFalse(covers(cover, 2));
	}

	@Test
	public void allFalseTableGivesTheFalseConstant() {
		TruthTable table = new TruthTable(1);
		table.setOutput(0, OutputValue.False);
		table.setOutput(1, OutputValue.False);

		List<Term> cover = terms(new CoverMinimizer(table).minimize());

		assertEquals(1, cover.size());
		assertFalse(((ConstantTerm) cover.get(0)).getValue());
	}
}
