package obrilia;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds an expression node of a class known only at run time, through the constructor of that
 * class that takes the list of its children.
 */
public final class NodeFactory {
	public static final NodeFactory INSTANCE = new NodeFactory();

	private NodeFactory() {
	}

	public Expression2 createWithChildren(Class<?> nodeClass, List<? extends Expression2> children) {
		Constructor<?> constructor;
		try {
			constructor = nodeClass.getConstructor(Collection.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No constructor from a list of children in " + nodeClass.getName(), e);
		}
		try {
			return (Expression2) constructor.newInstance(new ArrayList<Expression2>(children));
		} catch (InvocationTargetException e) {
			// The constructor's own failures (a child count or size assertion) pass through unchanged.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException("Failed to build " + nodeClass.getName(), cause);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Failed to build " + nodeClass.getName(), e);
		}
	}

	public Expression2 create(Class<?> nodeClass, Expression2... children) {
		return createWithChildren(nodeClass, Arrays.asList(children));
	}

	/**
	 * The phi without the given versions. A single version left is the value itself, and a phi
	 * left with none becomes a VoidValue. The result has no parent yet.
	 */
	public static Expression2 removeChildren(Phi phi, Collection<?> versions) {
		List<Expression2> kept = new ArrayList<>();
		for (Expression2 child : phi.getChildren()) {
			if (!versions.contains(child))
				kept.add(child);
		}
		if (kept.isEmpty())
			return new VoidValue();
		if (kept.size() == 1)
			return kept.get(0).normalize();
		Phi result = new Phi(kept);
		result.addEqualTrait(phi);
		return result;
	}
}
