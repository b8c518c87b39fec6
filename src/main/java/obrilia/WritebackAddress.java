/*
 * Holds a memory operand's base register, offset and index mode. From them it yields the address
 * the access uses and the base-register update. Offset and PreIndex address base + offset, while
 * PostIndex addresses the base itself. emit writes base + offset back to the base through the
 * owner, for PreIndex and PostIndex only.
 */
package obrilia;

class WritebackAddress {
  private final IndexMode mode;
  private final Register base;
  private final Expression2 offset;
  final AbstractCallEmitter owner;

  public WritebackAddress(AbstractCallEmitter owner, IndexMode mode, Register base,
      Expression2 offset) {
    this.owner = owner;
    this.mode = mode;
    this.base = base;
    this.offset = offset;
    // Default sizes are set on the passed base and offset objects themselves, so the caller's
    // objects change too.
    base.setDefaultSize();
    offset.setDefaultSize();
  }

  public Expression2 getAddress() {
    if (mode == IndexMode.PreIndex || mode == IndexMode.Offset) {
      return this.buildAddOffset();
    } else if (mode == IndexMode.PostIndex) {
      return this.base;
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Builds a value "base + offset"
   * 
   * @return new value formed with "base + offset"
   */
  private Expression2 buildAddOffset() {
    // A new sum node is built on each call, so getAddress and emit never share one node object.
    Expression2 postBaseUpdateAddress = new SumOperation(this.base, this.offset);
    postBaseUpdateAddress.setDefaultSize();
    return postBaseUpdateAddress;
  }

  public void emit(StmtBlock stmts) {
    if (mode != IndexMode.PreIndex && mode != IndexMode.PostIndex) {
      // No writeback required in this mode
      return;
    }
    // With PostIndex and an offset of 8, getAddress is the base alone while this update sets the
    // base to base + 8; with PreIndex both use base + 8.
    owner.emitFlagAssign(stmts, this.buildAddOffset(), this.base);
  }
}
