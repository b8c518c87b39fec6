package obrilia;

import java.util.Map;
import java.util.Set;

/**
 * A constraint on the type variable at some index, used to derive candidate types and to be
 * renumbered.
 */
public abstract class Trait {
    public abstract void collectIndices(Set set);
    public abstract void addConstraints(Map map);
    public abstract boolean usesIndex(int index);
    public abstract boolean definesIndex(int index);
    public abstract void remap(Map map, Set set);
}
