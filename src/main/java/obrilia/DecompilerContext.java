package obrilia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Collects what the type analysis needs while the expressions are built and rewritten: every
 * expression gets an id (its eid) when it is registered, and each fact about its type (a size,
 * equal to another expression, a pointer to memory or to an array ...) is kept as a Trait over
 * those ids. analyze solves the traits for the expressions marked done; getContext hands the
 * result to the code generator.
 */
public final class DecompilerContext {
	public static final DecompilerContext INSTANCE = new DecompilerContext();
	private static final Log log = Log.get(DecompilerContext.class);

	private int nextId;
	private final Set<Trait> traits = new LinkedHashSet<>();
	/**
	 * The traits by each id they name, so that traitsOf need not go through them all; a trait that
	 * the analysis removed from traits may still stand here.
	 */
	private final Map<Integer, Set<Trait>> traitsByIndex = new HashMap<>();
	/**
	 * The expressions marked done, by id; the analysis gives types to these.
	 */
	private final Map<Integer, ExpressionEntry> done = new HashMap<>();
	/**
	 * Every registered expression that a trait may still name, by id; the analysis reports them.
	 */
	private final Map<Integer, ExpressionEntry> registered = new HashMap<>();
	@Nullable
	private TypeGraph graph;
	@Nullable
	private LabelValue frame;
	@Nullable
	private TypeContext context;

	private DecompilerContext() {
	}

	/**
	 * Gives the expression the next free id; an expression keeps the id it already has.
	 */
	public void register(Expression2 exp) {
		if (exp.eid == Expression2.NO_VALUE) {
			exp.eid = nextId++;
			registered.put(exp.eid, new ExpressionEntry(exp));
		}
	}

	public void addEqualTrait(Expression2 exp1, Expression2 exp2) {
		add(new TraitEqual(idOf(exp1), idOf(exp2)));
	}

	/**
	 * An integer (or bit) of size bytes with the given signedness.
	 */
	public void setSignedSize(Expression2 exp, Signedness sign, int size) {
		add(new TraitInt(idOf(exp), sign, size));
	}

	/**
	 * A float of size bytes.
	 */
	public void setSize(Expression2 exp, int size) {
		add(new TraitFloat(idOf(exp), size));
	}

	public void setVoid(Expression2 exp) {
		add(new TraitVoid(idOf(exp)));
	}

	/**
	 * The expression is known to have the given type.
	 */
	public void setTracking(Expression2 exp, OriginType type) {
		add(new TraitDirect(idOf(exp), type));
	}

	/**
	 * The expression points to a function that returns result and takes the arguments.
	 */
	public void addListTrait(Expression2 exp, Expression2 result, List arguments, @Nullable String name) {
		List<Integer> returnIds = new ArrayList<>();
		returnIds.add(idOf(result));
		List<Integer> paramIds = new ArrayList<>();
		for (Expression2 argument : (List<Expression2>) arguments) {
			paramIds.add(idOf(argument));
		}
		add(new TraitFunc(idOf(exp), returnIds, paramIds, name));
	}

	/**
	 * The expression points to memory of sz bytes.
	 */
	public void emitAccess(Expression2 exp, int sz) {
		add(new TraitMemSize(idOf(exp), sz));
	}

	/**
	 * The expression points to count elements of elementSize bytes.
	 */
	public void emitArrayAccess(Expression2 exp, int elementSize, int count) {
		add(new TraitArray(idOf(exp), elementSize, count));
	}

	/**
	 * The expression points to elements of elementSize bytes, as many as count says at run time.
	 */
	public void emitDynamicAccess(Expression2 start, int elementSize, Expression2 count) {
		add(new TraitDynArray(idOf(start), elementSize, count));
	}

	/**
	 * Makes the label the function's frame: it points to memory of the given size.
	 */
	public void setFrame(LabelValue label, int size) {
		frame = label;
		emitAccess(label, size);
	}

	public boolean isSelfLabel(Expression2 label) {
		return frame != null && frame == label;
	}

	/**
	 * A constant that gives an amount, such as a stack adjustment, must be an integer; it is read
	 * as signed.
	 */
	public void checkConstant(IntConstant value) {
		if (value.size == null || !value.size.isInt()) {
			throw new IllegalArgumentException("Expected an integer constant but got " + value + " of size " + value.size);
		}
		setSignedSize(value, Signedness.SIGNED, value.size.getSize());
	}

	/**
	 * The address of a memory access must be an integer (pointer) sized expression.
	 */
	public void checkMemoryExpr(MarkedNode address) {
		Expression2 pointer = address.getChild(0);
		if (pointer.size == null || !pointer.size.isInt()) {
			throw new IllegalArgumentException("The address " + pointer + " of a memory access has no integer size: " + pointer.size);
		}
	}

	/**
	 * A child equal to one a node already has is left out; this is only worth a note.
	 */
	public void reportDuplicate(Expression2 child) {
		if (log.isDebugEnabled()) {
			log.info("dropped the duplicate child " + child);
		}
	}

	public Set traitsOf(Expression2 exp) {
		Set<Trait> result = new LinkedHashSet<>();
		for (Trait trait : traitsByIndex.getOrDefault(exp.eid, Collections.emptySet())) {
			if (trait.usesIndex(exp.eid) && traits.contains(trait)) {
				result.add(trait);
			}
		}
		return result;
	}

	/**
	 * An expression that an earlier finish dropped may come back, as AllMatch.instance does in the
	 * memory effects of every function: its size, told once when it was made, is told again.
	 */
	public void markDone(Expression2 exp) {
		if (exp.eid != Expression2.NO_VALUE && !registered.containsKey(exp.eid) && exp.size != null) {
			if (exp.size == ValueType.Void) {
				setVoid(exp);
			} else if (exp.size.isFloat()) {
				setSize(exp, exp.size.getSize());
			} else {
				setSignedSize(exp, Signedness.UNDEF, exp.size.getSize());
			}
		}
		done.put(idOf(exp), new ExpressionEntry(exp));
		registered.put(exp.eid, done.get(exp.eid));
	}

	public void bindLabel(LabelValue label) {
		markDone(label);
	}

	public boolean isBound(LabelValue label) {
		return label.eid != Expression2.NO_VALUE && done.containsKey(label.eid);
	}

	/**
	 * Starts marking anew: the expressions marked done so far and the types solved for them are
	 * dropped; the traits and the frame stay for finish and the code generator.
	 */
	public void begin() {
		done.clear();
		graph = null;
		context = null;
	}

	/**
	 * Ends a fresh start: only the traits that define an expression bound since begin, or one
	 * that such a trait uses (a copy is equal to its original, defined by its size), are kept;
	 * the equality of another copy of that original defines the other copy and goes. The result
	 * of the last analysis stays for the code generator.
	 */
	public void finish() {
		Map<Integer, List<Set<Integer>>> byIndex = new HashMap<>();
		for (Trait trait : traits) {
			Set<Integer> indices = indicesOf(trait);
			for (int index : indices) {
				if (trait.definesIndex(index)) {
					byIndex.computeIfAbsent(index, key -> new ArrayList<>()).add(indices);
				}
			}
		}
		Set<Integer> linked = new HashSet<>(done.keySet());
		ArrayDeque<Integer> open = new ArrayDeque<>(linked);
		while (!open.isEmpty()) {
			for (Set<Integer> indices : byIndex.getOrDefault(open.pop(), Collections.emptyList())) {
				for (int index : indices) {
					if (linked.add(index)) {
						open.push(index);
					}
				}
			}
		}
		traits.removeIf(trait -> indicesOf(trait).stream().noneMatch(index -> trait.definesIndex(index) && linked.contains(index)));
		traitsByIndex.values().forEach(named -> named.retainAll(traits));
		traitsByIndex.values().removeIf(Set::isEmpty);
		registered.keySet().retainAll(linked);
	}

	private void add(Trait trait) {
		if (traits.add(trait)) {
			for (int index : indicesOf(trait)) {
				traitsByIndex.computeIfAbsent(index, key -> new LinkedHashSet<>()).add(trait);
			}
		}
	}

	private static Set<Integer> indicesOf(Trait trait) {
		Set<Integer> indices = new HashSet<>();
		trait.collectIndices(indices);
		return indices;
	}

	/**
	 * Solves the collected traits; programEntries are the user's type information.
	 */
	public void analyze(List programEntries) {
		graph = TypeAssigner.inferTypes(traits, done, registered, programEntries);
		context = null;
	}

	/**
	 * The types found by the last analysis, or none if there was none.
	 */
	public TypeContext getContext() {
		if (context == null) {
			context = createContext();
		}
		return context;
	}

	/**
	 * A context of its own over the result of the last analysis.
	 */
	public TypeContext createContext() {
		return new TypeContext(graph);
	}

	/**
	 * Text put before an expression when addresses are shown: its id.
	 */
	public String formatAddress(Expression2 exp) {
		return "#" + exp.eid + ":";
	}

	private int idOf(Expression2 exp) {
		register(exp);
		return exp.eid;
	}
}
