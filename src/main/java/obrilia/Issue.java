package obrilia;

import java.util.Collections;
import java.util.List;

/**
 * A problem that the code-data check found at an asm line, with the ids of the blocks it concerns.
 */
public class Issue {
	private final IssueType type;
	private final AsmLine location;
	private final List<Integer> blockIds;
	private final String message;

	public Issue(IssueType type, AsmLine location, String message) {
		this(type, location, Collections.<Integer>emptyList(), message);
	}

	public Issue(IssueType type, AsmLine location, List<Integer> blockIds, String message) {
		this.type = type;
		this.location = location;
		this.blockIds = blockIds;
		this.message = message;
	}

	public IssueType getType() {
		return type;
	}

	public AsmLine getLocation() {
		return location;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return type + " at " + location.getAddress() + (blockIds.isEmpty() ? "" : " " + blockIds) + ": " + message;
	}
}
