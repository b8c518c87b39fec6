package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The types that the type analysis gave to expressions: an expression's type sits at its id in the
 * type graph. Without a graph there is no type information.
 */
public class TypeContext {
	@Nullable
	private final TypeGraph graph;

	public TypeContext(@Nullable TypeGraph graph) {
		this.graph = graph;
	}

	public boolean hasTypeInfo() {
		return graph != null;
	}

	public TypeLookup getTypeLookup() {
		return index -> graph == null ? null : (OriginType) graph.types.get(index);
	}

	public List<Integer> getTypeIds() {
		return graph.getIds();
	}

	/**
	 * The type that the expression's type variable (its id) stands for in the graph's aliases.
	 * @return null when the expression has no type
	 */
	@Nullable
	public OriginType typeOf(Expression2 expr) {
		TypeLookup lookup = getTypeLookup();
		OriginType type = graph == null ? null : (OriginType) graph.aliases.get(expr.eid);
		return type == null ? null : type.resolve(lookup);
	}
}
