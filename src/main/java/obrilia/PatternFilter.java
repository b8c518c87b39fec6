package obrilia;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Evaluates a spec "all" or "none" followed by comma-separated regexes that alternately exclude
 * and include; results are cached per text.
 */
public class PatternFilter {

    private final String filterSpec;
    private final Map<String, Boolean> cache = new HashMap<String, Boolean>();
    private String name = "";
    private boolean checked;

    public PatternFilter(String filterSpec) {
        this.filterSpec = filterSpec;
    }

    /**
     * A named policy whose value is the checked state its ranges get; filterSpec selects them.
     */
    public PatternFilter(String name, boolean checked, String filterSpec) {
        this(filterSpec);
        this.name = name;
        this.checked = checked;
    }

    public boolean matches(String text) {
        Boolean val = cache.get(text);
        if (val != null) return val;
        // Example: "all,a.*,ab.*" rejects "ax" but accepts "abc", because the later pattern flips
        // the result back.
        String[] parts = filterSpec.split(",");
        boolean match;
        boolean addWhenTrue;
        // Any other first element throws, including an empty spec.
        if (parts[0].equals("all")) {
            match = true;
            addWhenTrue = true;
        } else if (parts[0].equals("none")) {
            match = false;
            addWhenTrue = false;
        } else throw new RuntimeException();

        for (int i = 1; i < parts.length; i++) {
            addWhenTrue = !addWhenTrue;

            String pattern = parts[i];
            if (Pattern.matches(pattern, text)) match = addWhenTrue;
        }
        cache.put(text, match);
        return match;
    }
}
