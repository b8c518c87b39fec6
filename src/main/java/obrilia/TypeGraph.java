package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The solved types of one analysis: types maps a type id to its type, aliases maps each type
 * variable to the type it stands for, and resolved holds each variable's final type. Type ids
 * below the group count belong to the groups; nextId hands out fresh ones above them.
 */
public final class TypeGraph implements TypeLookup {

	public final Map types = new HashMap();
	public final Map aliases = new HashMap();
	public final Map resolved = new HashMap();
	private int next;

	public TypeGraph(int groupCount) {
		next = groupCount;
	}

	public int nextId() {
		return next++;
	}

	/**
	 * The type ids in ascending order, as a copy that stays valid while types changes.
	 */
	public List getIds() {
		List ids = new ArrayList(types.keySet());
		Collections.sort(ids);
		return ids;
	}

	/**
	 * The variables that have an alias, in ascending order.
	 */
	public List getResolvedIds() {
		List ids = new ArrayList(aliases.keySet());
		Collections.sort(ids);
		return ids;
	}

	@Override
	public OriginType lookup(int index) {
		return (OriginType) types.get(Integer.valueOf(index));
	}
}
