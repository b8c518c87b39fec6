package obrilia;

/**
 * Constraint between the sizes of a group's children. It is enforced in checkSized.
 */
public enum ChildCountRule {
	ONLY_ONE_CHILD,
	CHILDREN_NO_RESTRICTION,
	CHILDREN_HAVE_EQUAL_SIZE,
	CHILDREN_HAVE_EQUAL_SIZE_EXCEPT_FIRST_ONE,
}
