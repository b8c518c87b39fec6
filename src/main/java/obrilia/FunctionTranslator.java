package obrilia;

import java.util.Objects;

import javax.annotation.Nonnull;

// Decompiles the function at a given address to source text.
public class FunctionTranslator {
  private static final Log LOG = Log.get(FunctionTranslator.class);

  /**
   * Decompiler used for the translation
   */
  private final AsmDecompiler target;

  private final DumpFiles options;

  public FunctionTranslator(@Nonnull AsmDecompiler disasm,
      @Nonnull DumpFiles options) {
    // Both arguments are checked here, so a null fails at construction with NullPointerException
    // rather than during a translation.
    this.target = Objects.requireNonNull(disasm);
    this.options = Objects.requireNonNull(options);
  }

  public void prepare() {
    Timer.reset();
    target.getDisassembler().getFunctionTable().validateDataRanges();
  }

  public String translate(CodeAddress address, PassListener listener) {
    this.prepare();
    System.currentTimeMillis();
    this.describe(address);
    try {
      return target.decompileFunction(address, listener).toSource(Config.INSTANCE.formatter);
    } catch(Throwable e) {
      throw e;
    }
  }

  public String describe(CodeAddress addr) {
    if (Config.INSTANCE.useFunctionNames) {
      // Only symbols of kind FUNCTION are considered; with no match the address text below is
      // returned.
      Symbol symbol = this.target
          .getSymbolTable().findSymbol(addr, new SymbolKind[]{SymbolKind.FUNCTION});
      if (symbol != null) {
        return symbol.getName();
      }
    }
    return addr.toString();
  }
}
