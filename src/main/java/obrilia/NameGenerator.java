package obrilia;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the auxiliary variables of one function distinct names: the kind's name in lower case and
 * a number counted per kind, e.g. "loop_exit_variant_0", then "loop_exit_variant_1".
 */
public class NameGenerator {
    private final Map<Enum<?>, Integer> counters = new HashMap<>();

    public String nextName(Enum<?> kind) {
        int number = counters.merge(kind, 1, Integer::sum) - 1;
        return kind.name().toLowerCase() + '_' + number;
    }
}
