/*
 * Lists the size constraints an expression reports through its sizeRule method.
 */
package obrilia;

public enum SizeRule {
	SAME_SIZE_AS_PARENT,
	NO_RESTRICTION,
	TYPE_CONVERSION_STRICT,
	TYPE_CONVERSION_STRICT_SAME_BYTE_SIZE,
	TYPE_CONVERSION_RELAXED
}
