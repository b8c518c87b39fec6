/*
 * Rewrites an expression by passing a map from expressions to their replacements, with an optional
 * BinaryFolder, to Expression2.replace. The constructor keeps the caller's map itself and
 * overwrites each value with a copy of it, so that map is changed as well.
 */
package obrilia;

import java.util.Map;

import javax.annotation.Nullable;

public class SubstitutingReplacer implements Rewriter{
    private final Map map;
    @Nullable private final BinaryFolder context;

    public SubstitutingReplacer(Map map) {
        this(map, null);
    }

    public SubstitutingReplacer(Map map, @Nullable BinaryFolder context) {
        this.map = map;
        for (Object o : map.entrySet()) {
            Map.Entry<Expression2, Expression2> e = (Map.Entry<Expression2, Expression2>) o;
            Expression2 key = e.getKey();
            Expression2 copy = e.getValue().copy();
            this.map.put(key, copy);
        }
        this.context = context;
    }
    @Override
    public Expression2 replace(Expression2 expr) {
        // With no substitutions, the same expression comes back without calling replace.
        if (map.isEmpty()) {
            return expr;
        }
        return expr.replace(map, context);
    }
}
