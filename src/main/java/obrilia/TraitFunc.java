/*
 * Records that type variable m_index must hold a pointer to a function whose return and parameter
 * types are the type variables listed in m_returnIds and m_paramIds, in order, with an optional
 * name. addConstraints turns those lists into parameter lists of type variables, and remap
 * rewrites every listed index through a replacement map into a new trait added to the output set.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

public final class TraitFunc extends Trait {
    private final int m_index;
    /**
     * Both lists are stored as given, not copied; their order matters, since List.equals and
     * List.hashCode compare element by position.
     */
    private final List<Integer> m_returnIds;
    private final List<Integer> m_paramIds;
    private final String m_name;

    public TraitFunc(int index, List<Integer> returnIds, List<Integer> paramIds, @Nullable String name) {
        m_index = index;
        m_returnIds = returnIds;
        m_paramIds = paramIds;
        m_name = name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitFunc)) {
            return false;
        }
        TraitFunc otherTraitFunc = (TraitFunc) other;
        if (!m_returnIds.equals(otherTraitFunc.m_returnIds)) {
            return false;
        }
        if (m_index != otherTraitFunc.m_index) {
            return false;
        }
        // A null name equals only another null name.
        if (m_name != null ? !m_name.equals(otherTraitFunc.m_name) : otherTraitFunc.m_name != null) {
            return false;
        }
        if (!m_paramIds.equals(otherTraitFunc.m_paramIds)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = m_index;
        result = 29 * result + m_returnIds.hashCode();
        result = 29 * result + m_paramIds.hashCode();
        result = 29 * result + ((m_name != null) ? m_name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The name is left out of this text, so two traits that differ only in name print alike.
        return "trait_func(T" + m_index + ", return=" + m_returnIds + ", parameter=" + m_paramIds + ')';
    }

    @Override
    public void collectIndices(Set<Integer> indices) {
        indices.add(m_index);
        for (int value : m_returnIds) {
            indices.add(value);
        }
        for (int value : m_paramIds) {
            indices.add(value);
        }
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        ParameterList paramType = new ParameterList();
        for (int paramId : m_paramIds) {
            paramType.add(new Parameter(new TypeVariable(paramId), new Location()));
        }
        ParameterList returnType = new ParameterList();
        for (int returnId : m_returnIds) {
            returnType.add(new Parameter(new TypeVariable(returnId), new Location()));
        }
        // Each return and parameter slot becomes a TypeVariable with a fresh Location; the name is
        // passed as given and the remaining arguments are fixed literals.
        FunctionType type = new FunctionType(FunctionOrigin.CREATED_BY_OBRILIA, m_name, returnType, paramType, false, 0, new TreeMap<>(), false, null, -1, false, false, false);
        constraints.get(m_index).add(new PointerType(type));
    }

    @Override
    public boolean usesIndex(int index) {
        // Only the function's own index counts here, although collectIndices also reports the
        // return and parameter indices.
        return (index == m_index);
    }

    @Override
    public boolean definesIndex(int index) {
        return (index == m_index);
    }

    @Override
    public void remap(Map<Integer, Integer> replacements, Set<Trait> traits) {
        // Every listed index needs a mapping; a missing one adds null to these lists, while a
        // missing m_index throws when unboxed to int.
        List<Integer> newReturnIds = new ArrayList<Integer>();
        for (int id : m_returnIds) {
            newReturnIds.add(replacements.get(id));
        }
        List<Integer> newParamIds = new ArrayList<Integer>();
        for (int id : m_paramIds) {
            newParamIds.add(replacements.get(id));
        }
        traits.add(new TraitFunc(replacements.get(m_index), newReturnIds, newParamIds, m_name));
    }
}
