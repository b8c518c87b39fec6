/*
 * Resolves a line address to itself when it is one of the given line addresses, else through an
 * alias map from plain addresses to the space-qualified addresses where a new space begins, else
 * returns it unchanged with a warning.
 */
package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/*
 * Maps addresses without an address space back to the known line
 * addresses that start a new address space.
 */
public class LineAddressResolver implements Function {
    private static final Log LOG = Log.get(LineAddressResolver.class);
    private final Set knownAddresses;
    private final Map aliases;

    public LineAddressResolver(List lines) {
        aliases = buildAliasMap(lines);
        knownAddresses = new HashSet(lines);
    }

    public CodeAddress resolve(CodeAddress x) {
        if (knownAddresses.contains(x)) {
            return x;
        } else {
            // Only plain addresses are expected to miss the known set.
            assert x.isPlain() : "The from address (" + x + ") is not a top level address";
            CodeAddress result = (CodeAddress) aliases.get(x);
            if (result != null) {
                return result;
            } else {
                LOG.warn("Referencing unknown line " + x);
                return x;
            }
        }
    }

    /**
     * Walks addresses in list order and acts only where the space changes. A change into a space
     * other than NONE maps the space-stripped address to the spaced one. Such an address must have
     * sub 0, and each stripped key may be defined once; both are asserted. A change back to NONE
     * only updates lastSpace.
     */
    private Map buildAliasMap(List addresses) {
        var result = new HashMap();
        IntPair lastSpace = IntPair.NONE;
        for (CodeAddress a : (List<CodeAddress>) addresses) {
            if (!a.getSpace().equals(lastSpace)) {
                if (a.getSpace() != IntPair.NONE) {
                    assert a.sub == 0 : "Problem with " + a;
                    CodeAddress key = a.stripSpace();
                    assert !result.containsKey(key) : "Multiple definitions of " + a + " " + result.get(key);
                    result.put(key, a);
                }
                lastSpace = a.getSpace();
            }
        }
        return result;
    }

    @Override
    public Object apply(Object o) {
        return resolve((CodeAddress) o);
    }
}
