package obrilia;

/**
 * A trait that fixes a type without making its variables used; the type assigner does not count
 * it as a reference.
 */
public abstract class FixedTrait extends Trait {
}
