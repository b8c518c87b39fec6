/*
 * Marker interface that declares no members for its implementers.
 */
package obrilia;

public interface Expression {
}
