package obrilia;

/**
 * How many children a composite expression takes. It is checked in the constructor, before any
 * child is added.
 */
public enum ArityKind {
	EXACTLY_ONE,
	EXACTLY_TWO,
	EXACTLY_THREE,
	EXACTLY_FOUR,
	AT_LEAST_ONE,
	AT_LEAST_TWO,
	MULTIPLE_OF_EIGHT;

	public boolean accepts(int count) {
		switch (this) {
			case EXACTLY_ONE:
				return count == 1;
			case EXACTLY_TWO:
				return count == 2;
			case EXACTLY_THREE:
				return count == 3;
			case EXACTLY_FOUR:
				return count == 4;
			case AT_LEAST_ONE:
				return count >= 1;
			case AT_LEAST_TWO:
				return count >= 2;
			case MULTIPLE_OF_EIGHT:
				return count > 0 && count % 8 == 0;
			default:
				throw new IllegalStateException(name());
		}
	}
}
