package obrilia;

/**
 * The owner of a DosInterruptResolver, the block graph that never creates a block on demand.
 * Nothing in the program builds one yet, so it has no members of its own.
 */
public class GraphBuilder {
}
