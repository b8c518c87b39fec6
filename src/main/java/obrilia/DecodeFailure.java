/*
 * Unchecked exception type that carries no message or cause.
 */
package obrilia;

public class DecodeFailure extends RuntimeException {
}
