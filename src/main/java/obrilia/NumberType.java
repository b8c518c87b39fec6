package obrilia;

/**
 * Whether a sized value is read as an integer or as a floating-point number.
 */
public enum NumberType {
	INT,
	FLOAT
}
