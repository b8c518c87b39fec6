/*
 * Folds a constant address into a LabelValue named after the global or unknown symbol found at
 * that address. The address expression is kept as an equal trait, and the block context's recorded
 * origin type is attached as tracking when one exists.
 */
package obrilia;

class GlobalReadOp extends BinaryFolder {
    final SymbolTable symbols;
    final BasicBlock2 context;
    GlobalReadOp(BasicBlock2 context, SymbolTable symbols) {
        this.context = context;
        this.symbols = symbols;
    }

    @Override
    public Expression2 fold(Expression2 value, Expression2 typedSize) {
        Long addr = value.getConstantLong();
        // A non-constant address fails here, and an address with no matching symbol fails below;
        // both throw an unchecked exception without a message.
        if (addr == null) {
            throw new RuntimeException();
        }
        Symbol symbol = symbols.findSymbol(AddressFactory.of(addr), SymbolKind.GLOBAL, SymbolKind.UNKNOWN);
        if (symbol != null) {
            LabelValue e = new LabelValue(symbol.getName());
            e.addEqualTrait(value);

            TimedOrigin timed = context.context.findSymbol(addr);
            if (timed != null && timed.getOriginType() != null) {
                e.setTracking(timed.getOriginType());
            }
            return e;

        } else {
            throw new RuntimeException();
        }
    }
}
