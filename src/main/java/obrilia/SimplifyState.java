/*
 * Carries a simplification step's children, an optional replacement and whether anything changed.
 */
package obrilia;

import java.util.List;

class SimplifyState {
	boolean changed;
	List children;
	Expression2 replacement;

	SimplifyState(List children) {
		this.children = children;
	}

	public void markChanged(String reason) {
		changed = true;
	}
}
