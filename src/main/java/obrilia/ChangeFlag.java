package obrilia;

/**
 * Records whether a visit over statements changed anything.
 */
public class ChangeFlag {
	private boolean changed;

	public void markChanged() {
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}
}
