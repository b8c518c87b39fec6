package obrilia;

/**
 * Implemented by statements whose expressions can be swapped out in place.
 */
public interface Replaceable {
   /**
    * Replaces all nested expressions in this statement.
    * @return <code>true</code> if an expression was replaced
    */
   public boolean replaceExprs(ContextReplacer replacer);
}
