package obrilia;

import java.util.HashSet;
import java.util.Set;

/**
 * Rebuilds a type with each of its parts passed through mapType. A type that mapType replaces is
 * taken as it is, unless trackReplacements is set: then the replacement is remapped too, and a
 * type met again inside its own replacement is left as it stands.
 */
public abstract class TypeRemapper {

	private final boolean trackReplacements;
	private final Set<OriginType> replacing = new HashSet<OriginType>();

	protected TypeRemapper(boolean trackReplacements) {
		this.trackReplacements = trackReplacements;
	}

	/**
	 * The replacement of type, or type itself when it has none.
	 */
	protected abstract OriginType mapType(OriginType type);

	public OriginType remap(OriginType type) {
		OriginType mapped = mapType(type);
		if (mapped == type) {
			return type.substitute(this);
		}
		if (!trackReplacements || !replacing.add(type)) {
			return mapped;
		}
		try {
			return remap(mapped);
		} finally {
			replacing.remove(type);
		}
	}
}
