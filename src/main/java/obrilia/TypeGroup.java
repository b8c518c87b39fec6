package obrilia;

import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * A set of type variables that must have the same type, with the id of the group. mapHits and
 * setHits count how often its members are referenced; TypeAssigner fills them.
 */
public final class TypeGroup {

	private final int id;
	private final int[] members;
	public int mapHits;
	public int setHits;

	public TypeGroup(int id, SortedSet memberSet) {
		this.id = id;
		members = new int[memberSet.size()];
		int i = 0;
		for (Iterator it = memberSet.iterator(); it.hasNext();) {
			members[i++] = ((Integer) it.next()).intValue();
		}
	}

	public int getId() {
		return id;
	}

	/**
	 * The members in ascending order.
	 */
	public int[] getMembers() {
		return members;
	}

	public boolean contains(int var) {
		return Arrays.binarySearch(members, var) >= 0;
	}
}
