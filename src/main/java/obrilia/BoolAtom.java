/*
 * Abstract subtype of AtomicExpr that adds no members; ExprCombiner matches and combines values of
 * this type.
 */
package obrilia;

public abstract class BoolAtom extends AtomicExpr {
	
}
