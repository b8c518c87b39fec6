package obrilia;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores signatures for builtin functions.
 *
 * <p>Used to translate stray asm opcodes to a functional representation.
 */
public class BuiltinRegistry {
    private final SignatureParser builtinSource;
    private final SortedMap<String, FunctionType> builtins = new TreeMap<>();
    private final SortedMap<String, BlockExpander> hooks = new TreeMap<>();

    public BuiltinRegistry(SignatureParser builtinSource) {
        this.builtinSource = builtinSource;
    }

    /**
     * Register function signatures.
     *
     * @param functions the signatures to add
     */
    public void addAll(List<FunctionType> functions) {
        for (FunctionType f : functions) {
            register(f);
        }
    }

    /**
     * Register one function signature from a string.
     *
     * @param sig the signature text
     */
    public void addBuiltin(String sig) {
        addBuiltinWithHook(sig, null);
    }

    /**
     * Register one function signature from a string.
     * The hook can be used to add side effects.
     *
     * @param sig  the signature text
     * @param hook optional hook stored under the builtin's name
     */
    public void addBuiltinWithHook(String sig, @Nullable BlockExpander hook) {
        FunctionType functionSig = builtinSource.parseFunction(sig, FunctionOrigin.ASM_OPCODE_SUPPORT);
        assert !functionSig.getName().startsWith("_");
        // Builtins are stored under a "_obrilia_" prefix, so a name like "opaqueTrue" becomes
        // "_obrilia_opaqueTrue". The leading-underscore assert keeps a prefix from being added
        // twice.
        String builtinName = "_obrilia_" + functionSig.getName();
        FunctionType builtinFinal = new FunctionBuilder2(functionSig).withName(builtinName).build();
        register(builtinFinal);
        // A hook is stored under the prefixed name, the same key that hasHook() and getHook()
        // take.
        if (hook != null) hooks.put(builtinName, hook);
    }

    private void register(FunctionType f) {
        // A name can be registered only once; registering it again trips this assert.
        assert !builtins.containsKey(f.getName()) : "Already know a builtin function named " + StringUtil2.quote(f.getName());
        builtins.put(f.getName(), f);
    }

    /**
     * Takes the name without the prefix; requireBuiltin() and findBuiltin() take the full prefixed
     * name.
     */
    public FunctionType getBuiltin(String builtinName) {
        return requireBuiltin("_obrilia_" + builtinName);
    }

    @Nonnull
    public FunctionType requireBuiltin(String builtinName) {
        assert builtins.containsKey(builtinName) : "Don't know the builtin function " + StringUtil2.quote(builtinName);
        return builtins.get(builtinName);
    }

    @Nullable
    public FunctionType findBuiltin(String builtinName) {
        if (builtins.containsKey(builtinName)) {
            return builtins.get(builtinName);
        } else {
            return null;
        }
    }

    public boolean hasHook(String builtinName) {
        // Asks about a hook only for a registered builtin; a builtin without a hook returns false.
        assert builtins.containsKey(builtinName) : "Don't know the builtin function " + StringUtil2.quote(builtinName);
        return hooks.containsKey(builtinName);
    }

    public BlockExpander getHook(String builtinName) {
        BlockExpander b = hooks.get(builtinName);
        assert b != null;
        return b;
    }
}
