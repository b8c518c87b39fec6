package obrilia;

/**
 * How a float is rounded to an integral value: down, up, to the nearest, or toward zero.
 */
public enum RoundingMode {
	DOWN_TO_NEG_INF,
	UP_TO_POS_INF,
	TO_NEAREST_INT,
	TRUNCATE_TO_ZERO
}
