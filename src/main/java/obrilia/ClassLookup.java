package obrilia;

/**
 * Gives the start address of a block by its id.
 */
public interface ClassLookup {

  CodeAddress getAddress(int id);
}
