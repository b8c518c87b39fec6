package obrilia;

import javax.annotation.Nullable;

/**
 * Base of the types the type analysis works with: the C types, the type variables it solves for,
 * and the unknown type. A type is rebuilt with other types through a remapper.
 */
public abstract class OriginType implements Expression {

	/**
	 * This type with the types it is made of passed through the remapper.
	 */
	public abstract OriginType substitute(TypeRemapper remapper);

	/**
	 * Size in bytes; type variables look their type up.
	 */
	public abstract int sizeOf(@Nullable TypeLookup lookup);

	/**
	 * Whether type occurs inside this type.
	 */
	protected abstract boolean containsType(OriginType type, TypeLookup lookup);

	/**
	 * Whether this type is type or has it inside.
	 */
	public final boolean contains(OriginType type, TypeLookup lookup) {
		return equals(type) || containsType(type, lookup);
	}

	/**
	 * Replaces the types the substitution maps, keeping the others; trackReplacements is handed
	 * to the remapper.
	 */
	public final OriginType substitute(TypeSubstitution substitution, boolean trackReplacements) {
		return new SubstitutingTransform(trackReplacements, substitution).remap(this);
	}

	/**
	 * The type itself, unless it is a variable that the lookup knows.
	 */
	public OriginType resolve(TypeLookup lookup) {
		return this;
	}

	public int getByteSize(@Nullable TypeContext context) {
		return sizeOf(context == null ? null : context.getTypeLookup());
	}
}
