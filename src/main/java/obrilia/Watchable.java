package obrilia;

/**
 * Functional interface, so a lambda returning the text can implement it.
 */
@FunctionalInterface
public interface Watchable {

   String describeProblem();
}
