package obrilia;

/**
 * Which children a group accepts with respect to the Bit size. It is checked in addChild2.
 */
public enum ChildBoolRule {
	CHILDREN_ONLY_BOOLS,
	CHILDREN_NO_BOOLS,
	EITHER_BOOLS_OR_NO_BOOLS,
	MIXED
}
