package obrilia;

/**
 * If it says "base pointer, with writeback" that means the base register gets an
 * offset added to it as part of the instruction execution.
 */
enum IndexMode {
  /// the used address is the one with offset
  Offset,
  /// the used address is the one with offset and the offset added base is placed in base pointer
  PreIndex,
  // the used address is the one of the pointer and it is placed in base pointer adding the offset
  PostIndex
}
