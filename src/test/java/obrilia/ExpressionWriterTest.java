package obrilia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The parentheses that the C style printing puts around operands.
 */
public class ExpressionWriterTest {

	private static Register register(String name) {
		Register r = new Register(name);
		r.setPrimitiveSize(4);
		return r;
	}

	private static Expression2 sub(Expression2 left, Expression2 right) {
		Expression2 e = new SliceExpr(left, right);
		e.setPrimitiveSize(4);
		return e;
	}

	@Test
	public void onlyARightOperandOfEqualPrecedenceIsWrapped() {
		Register a = register("a"), b = register("b"), c = register("c");
		assertEquals("a - (b - c)", ExpressionWriter.C_STYLE.toText(sub(a, sub(b, c))));
		assertEquals("a - b - c", ExpressionWriter.C_STYLE.toText(sub(sub(a, b), c)));
		assertEquals("f(a, b - c)", ExpressionWriter.C_STYLE.toText(new ObriLiaCall(new NamedSymbol("f", null), a, sub(b, c))));
	}
}
