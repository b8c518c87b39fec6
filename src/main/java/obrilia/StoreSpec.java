package obrilia;

/**
 * How a store mnemonic takes its source: a register pair (stp), the register as it is (str), or
 * the register narrowed to amount bytes (strb, strh, strw). amount is -1 when nothing is narrowed.
 */
class StoreSpec {
    final OperandForm form;
    final int amount;

    StoreSpec(OperandForm form, int amount) {
        this.form = form;
        this.amount = amount;
    }
}
