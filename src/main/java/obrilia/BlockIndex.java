package obrilia;

/**
 * Gives the id of the block that starts at an address.
 */
public interface BlockIndex {

  /**
   * The id of the block starting at the target, or -1 when no block starts there.
   */
  int indexOf(CodeAddress target);
}
