/*
 * Declares what each trait answers about its integer type indices: collecting them, adding
 * constraints, testing use and definition, and remapping.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

public abstract class Trait {
    public abstract void collectIndices(Set<Integer> set);
    public abstract void addConstraints(Map<Integer, Set<Expression>> map);
    public abstract boolean usesIndex(int index);
    public abstract boolean definesIndex(int index);
    public abstract void remap(Map<Integer, Integer> map, Set<Trait> set);
}
