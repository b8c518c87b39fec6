package obrilia;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings a type into its canonical form: a union inside it loses its nested unions and the
 * entries that another entry covers, and a union left with one entry becomes that entry.
 */
public final class TypeSimplifier extends TypeRemapper {

	public TypeSimplifier(boolean trackReplacements) {
		super(trackReplacements);
	}

	public OriginType simplify(OriginType type) {
		return remap(type);
	}

	@Override
	protected OriginType mapType(OriginType type) {
		if (!(type instanceof UnionType)) {
			return type;
		}
		UnionEntryList entries = ((UnionType) type).getEntries();
		Set types = new HashSet();
		for (int i = 0; i < entries.size(); i++) {
			types.add(entries.get(i).getType());
		}
		Set expanded = TypeUtils.expandTypes(types);
		if (expanded.size() == entries.size() && expanded.equals(types)) {
			return type;
		}
		return TypeUtils.combineTypes(expanded);
	}
}
