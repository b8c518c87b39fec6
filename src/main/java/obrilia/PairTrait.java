package obrilia;

/**
 * A trait that ties the type variable at getIndex to a named relation of some kind; the type
 * assigner counts these per group instead of solving them.
 */
public abstract class PairTrait extends Trait {

	public abstract int getIndex();

	public abstract String getName();

	public abstract Object getKind();
}
