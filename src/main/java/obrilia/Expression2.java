/*
 * Abstract root of the expression tree, holding each node's value size, parent link and mark flag.
 * Size, signedness and equality facts go to the shared context instance, which checkComplexity
 * also records on the node. Size setters fill an unset size once and afterwards accept only the
 * same ValueType, reporting the first setting to the context. addEqualTrait copies a known size
 * across before registering the equality. Static defaults, when positive, override the sizes taken
 * from the global configuration, while matching, replacement and normalization are left to
 * subclasses.
 */
package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public abstract class Expression2 implements Expression {
	/**
	 * Every expression's eid starts at this value until something assigns another.
	 */
	public static final int NO_VALUE = 1234567890;
	private static final Log log = Log.get(Expression2.class);

	public int eid = NO_VALUE;

	public static final ExprComparator comparator = new ExprComparator();

	/**
	 * Static overrides set by setDefaults; zero or less means the global configuration decides.
	 */
	private static int defaultSize;
	private static int altDefaultSize;

	/**
	 * Set only by checkComplexity, so it stays null on a node whose constructor never calls it.
	 */
	private DecompilerContext tracker;
	public Object parent;
	protected boolean marked;
	public ValueType size;

	// Registers this expression and rejects trees that are too complex
	protected void checkComplexity() {
		// The node is registered before its complexity is measured, so a tree that then throws is
		// already registered. The limit is inclusive: a score of 500 passes and 501 throws.
		this.tracker = DecompilerContext.INSTANCE;
		DecompilerContext.INSTANCE.register(this);
		int cplx = getComplexity();
		if (cplx > 500) {
			throw new ComplexityException("The expression is with a complexity of " + cplx + " too complex: " + this);
		}
	}

	/**
	 * Whichever side lacks a size takes the other's, and then both sizes must be the identical
	 * ValueType before the equality is recorded. Two unset sizes throw only when both nodes are
	 * trackable; otherwise null equals null and the trait is recorded.
	 */
	public final void addEqualTrait(Expression2 exp2) {
		if (exp2 == this) {
			throw new RuntimeException("Want to add an equal trait with the same expression " + exp2);
		}
		if (exp2.size == null && this.size != null) {
			exp2.setSize(this.size);
		}
		if (exp2.size != null && this.size == null) {
			this.setSize(exp2.size);
		}
		if (exp2.size == null && this.size == null) {
			if (isTrackable(this) && isTrackable(exp2)) {
				log.warn("neither " + exp2.eid + " nor " + eid + " have the primitive size set");
				throw new RuntimeException("addEqualTrait; both sizes are undefined: \n\nexp1=" + this + " " + getClass() + " \n\nexp2=" + exp2 + " " + exp2.getClass());
			}
		}
		// Identity comparison; it is correct only while each ValueType is a single shared instance.
		if (exp2.size != this.size) {
			throw new RuntimeException("addEqualTrait; different primitive sizes: \n\nexp1=" + ExpressionWriter.PLAIN_STYLE.toText(this) + " " + this.getClass() + "\n  with size " + this.size + "\nexp2=" + ExpressionWriter.PLAIN_STYLE.toText(exp2) + " " + exp2.getClass() + "\n  with size " + exp2.size);
		}
		DecompilerContext.INSTANCE.addEqualTrait(this, exp2);
	}


	/**
	 * Sets the one-bit size once and reports it as unsigned. A repeat call with Bit already set
	 * does nothing. A different existing size is caught only by the assertion.
	 */
	public void setBitSize() {
		final ValueType ds = ValueType.Bit;
		if (size != null) {
			assert (this.size == ds) : "want-to-set-bool already-known-size=" + size + " exp=" + this;
			// nop
		} else {
			setSize(ds);
			DecompilerContext.INSTANCE.setSignedSize(this, Signedness.UNDEF, 1);
			setUnsigned();
		}
	}
	/**
	 * The same once-only rule for the void size, which is registered as void with the context.
	 */
	public final void setVoidSize() {
		final ValueType ds = ValueType.Void;
		if (size != null) {
			assert (this.size == ds) : "want-to-set-void already-known-size=" + size + " exp=" + this;
			// nop
		} else {
			setSize(ds);
			DecompilerContext.INSTANCE.setVoid(this);
		}
	}

	public final void setTracking(OriginType expressionContext) {
		DecompilerContext.INSTANCE.setTracking(this, expressionContext);
	}

	/**
	 * Picks the integer or the float setter by number type; any other type throws.
	 */
	public void setTypedSize(int byteSize, NumberType nt) {
		if (nt == NumberType.INT) {
			setPrimitiveSize(byteSize);
		} else if (nt == NumberType.FLOAT) {
			setFloatSize(byteSize);
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * Unlike setBitSize, a conflicting existing size throws even with assertions off. The first
	 * setting is reported with undefined signedness.
	 */
	public void setPrimitiveSize(int byteSize) {
		final ValueType ds = ValueType.ofIntSize(byteSize);
		if (size != null) {
			if (size != ds) {
				throw new IllegalArgumentException("want-to-set-size=" + byteSize + " already-known-size=" + size + " exp=" + this);
			}
			// nop
		} else {
			setSize(ds);
			DecompilerContext.INSTANCE.setSignedSize(this, Signedness.UNDEF, byteSize);
		}
	}

	/**
	 * Float sizes are reported to the context by byte count only, with no signedness.
	 */
	public void setFloatSize(int byteSize) {
		final ValueType ds = ValueType.ofFloatSize(byteSize);
		if (size != null) {
			if (size != ds) {
				throw new IllegalArgumentException("want-to-set-size=" + byteSize + " already-known-size=" + size + " exp=" + this);
			}
			// nop
		} else {
			setSize(ds);
			DecompilerContext.INSTANCE.setSize(this, byteSize);
		}
	}

	/**
	 * Needs an integer size already set, and reports signed with the current byte count.
	 */
	public void setSigned() {
		assert size != null : "Have no size set for signed in " + this;
		assert size.isInt();
		DecompilerContext.INSTANCE.setSignedSize(this, Signedness.SIGNED, size.getSize());
	}

	/**
	 * Also accepts the one-bit size, which setBitSize relies on.
	 */
	public void setUnsigned() {
		assert size != null : "Have no size set for signed in " + this;
		assert size.isInt() || size == ValueType.Bit;
		DecompilerContext.INSTANCE.setSignedSize(this, Signedness.UNSIGNED, size.getSize());
	}

	/**
	 * Named symbols pass their name along with the list trait; other nodes pass null.
	 */
	public final void addListTrait(Expression2 fromId, List toId) {
		String name = null;
		if (this instanceof NamedSymbol) {
			name = ((NamedSymbol) this).getName();
		}
		DecompilerContext.INSTANCE.addListTrait(this, fromId, toId, name);
	}

	public final void markDone() {
		DecompilerContext.INSTANCE.markDone(this);
	}

	public final String toString() {
		return new ExpressionWriter(PrintOptions.DEFAULT).toText(this);
	}

	public abstract Expression2 copy();

	/**
	 * The simplified form of this expression, which copy computes.
	 */
	public final Expression2 simplify() {
		return copy();
	}

	abstract Expression2 rebuild(List newChildren);

	/**
	 * Wraps replaceImpl in a watchdog action with a limit of 2 * 1000. Its message lambda lists
	 * the rule set, and shows only the complexity of any value scoring 100 or more. The finally
	 * block ends the action even when replaceImpl throws.
	 */
	public final Expression2 replace(final Map largeRuleSet, @Nullable final BinaryFolder f) {
		final long actionId = Watchdog.beginAction(2 * 1000, () -> {
			StringBuilder sb = new StringBuilder();
			sb.append("replace complexity=").append(getComplexity());
			sb.append(" ").append(Expression2.this);
			sb.append(" using\n");
			// The rule map is copied into a new HashMap, and the message is built from that copy.
			for (Map.Entry<Expression2, Expression2> ruleEntry : new HashMap<Expression2, Expression2>(largeRuleSet).entrySet()) {
				sb.append("  ");
				sb.append(ruleEntry.getKey());
				sb.append(" => ");
				if (ruleEntry.getValue().getComplexity() < 100) {
					sb.append(ruleEntry.getValue());
				} else {
					sb.append("too complex with ");
					sb.append(ruleEntry.getValue().getComplexity());
				}
				sb.append("\n");
			}
			return sb.toString();
		});
		try {
			return replaceImpl(largeRuleSet, f);
		} finally {
			Watchdog.endAction(actionId);
		}
	}
	protected abstract Expression2 replaceImpl(final Map largeRuleSet, @Nullable final BinaryFolder f);

	public final boolean hasShallowMatch(ProgramData pd) {
		return matchesStrict(pd) || matchesSub(pd);
	}

	public final boolean hasDeepMatch(ProgramData pd) {
		return matchesLoose(pd) || matchesSuper(pd);
	}

	public final Set collectNodes(ProgramData pd) {
		Set nodes = new HashSet();
		collectNodesInto(nodes, pd);
		return nodes;
	}

	/**
	 * A set that holds only AllMatch is left as it is. Otherwise, the first child of each LiftExpr
	 * found under this node is added.
	 */
	public final void collectNodesInto(Set<Expression2> nodes, ProgramData pd) {
		if (nodes.size() == 1 && nodes.iterator().next() instanceof AllMatch) {
			return;
		}
		for (Expression2 exp : (Set<Expression2>) NodeUtils.collectNodes(this)) {
			// A strictly matching ObriLiaCall replaces every collected node with AllMatch and stops
			// the scan.
			if (exp instanceof ObriLiaCall && exp.matchesStrict(pd)) {
				nodes.clear();
				nodes.add(AllMatch.instance);
				break;
			}
			if (exp instanceof LiftExpr) {
				nodes.add(((LiftExpr) exp).getChild(0));
			}
		}
	}

	public final Set collectOthers(ProgramData pd) {
		Set others = new HashSet();
		collectInto(others, pd);
		return others;
	}

	/**
	 * Same scheme as collectNodesInto, but using loose matching and the first child of each
	 * LoadNode. A loosely matching ObriLiaCall replaces the whole set with AllMatch and stops the
	 * scan.
	 */
	public final void collectInto(Set<Expression2> set, ProgramData pd) {
		if (set.size() == 1 && set.iterator().next() instanceof AllMatch) {
			return;
		}

		final Set nodes = NodeUtils.collectNodes(this);
		FileUtils.requireNonNullElements(nodes);
		for (Expression2 exp : (Set<Expression2>) nodes) {
			if (exp instanceof ObriLiaCall && exp.matchesLoose(pd)) {
				set.clear();
				set.add(AllMatch.instance);
				break;
			}
			if (exp instanceof LoadNode) {
				LoadNode n = (LoadNode) exp;
				set.add(n.getChild(0));
			}
		}
	}

	public abstract boolean matchesStrict(ProgramData pd);

	public abstract boolean matchesLoose(ProgramData pd);

	public abstract boolean matchesSub(ProgramData pd);

	public abstract boolean matchesSuper(ProgramData pd);

	public abstract boolean sameAs(Expression2 exp2);

	/**
	 * With assertions on, calling equals or hashCode fails. Otherwise equals is false for every
	 * argument and every hash is 0. matchesAnyIn compares through sameAs instead.
	 */
	public boolean equals(Object obj) {
		assert false : getClass();
		return false;
	}

	public int hashCode() {
		assert false : getClass();
		return 0;
	}

	public abstract int encode(boolean revCommutes);

	public abstract void accept(NodeList nl);

	public abstract boolean isLeaf();

	public abstract void resolve();

	public abstract Expression2 normalize();

	public void setLabel(@Nullable Expression2 labelExp, @Nullable String name) {
		// do nothing
	}

	/**
	 * Only trackable nodes must have a size; wrapped values, binary operations and label values
	 * may stay unsized.
	 */
	public void checkSized() {
		if (Expression2.isTrackable(this) && size == null) {
			throw new IllegalStateException("The expression " + this + " with eid=" + eid + " has no primitive size but should have one.");
		}
	}

	/**
	 * Checks the sizes of the expression and of every node under it.
	 */
	public void validate() {
		// Checks run top-down: a parent is checked before its children, and the first unsized
		// trackable node throws.
		checkSized();
		if (this instanceof CompositeExpression) {
			for (Object child : ((CompositeExpression) this).getChildren()) {
				((Expression2) child).validate();
			}
		}
	}

	/**
	 * Both default setters go through setPrimitiveSize, so they throw if a different size is
	 * already set.
	 */
	public void setDefaultSize() {
		setPrimitiveSize(getDefaultSize());
	}

	public void setAltDefaultSize() {
		setPrimitiveSize(getAltDefaultSize());
	}

	/**
	 * A static default set through setDefaults takes precedence over the binary's address size.
	 */
	public static int getDefaultSize() {
		if (defaultSize > 0) {
			return defaultSize;
		} else {
			return AsmDecompiler.INSTANCE.getConfig().getAddressType().getBytes();
		}
	}

	public static void setDefaults(int defaultSize, int altDefaultSize) {
		Expression2.defaultSize = defaultSize;
		Expression2.altDefaultSize = altDefaultSize;
	}

	/**
	 * Falls back to the configuration's long type when no positive override is set.
	 */
	private int getAltDefaultSize() {
		if (altDefaultSize > 0) {
			return altDefaultSize;
		} else {
			return AsmDecompiler.INSTANCE.getConfig().getLongType().getBytes();
		}
	}

	public abstract void reset();

	public final DecompilerContext getTracker() {
		return tracker;
	}

	/**
	 * A node may be given a parent only once, which is checked by assertion. replaceWith moves the
	 * link by direct field writes, without this check.
	 */
	public void setParent(Object newParent) {
		assert parent == null : "Expression " + this + " already has a parent (" + parent + ") and so can't be added to me (" + newParent + ")";
		parent = newParent;
	}

	/**
	 * Called with an expression, as where a new expression is built to stand for another, this
	 * gives it that expression's size; the parent link is set through setParent(Object).
	 */
	public void setParent(Expression2 sizeSource) {
		copySizeFrom(sizeSource);
	}

	/**
	 * Hands this expression's parent link to the expression that takes its place.
	 */
	public void replaceWith(Expression2 other) {
		other.parent = parent;
		parent = null;
	}

	/**
	 * Wrapped values, binary operations and label values are exempt from size tracking in
	 * addEqualTrait and checkSized.
	 */
	protected static boolean isTrackable(Expression2 exp2) {
		return !(exp2 instanceof WrappedValue) && !(exp2 instanceof BinaryOperation) && !(exp2 instanceof LabelValue) ;
	}

	/**
	 * Accepts only the listed node kinds as booleans, and an IntConstant must also be a bit or
	 * zero, checked by assertion. user appears only in the error message.
	 */
	public void checkBool(Object user) {
		if (this instanceof IntConstant) {
			IntConstant n = (IntConstant) this;
			assert n.isBit() || n.isZero();
		}
		if (!(
				this instanceof IntConstant ||
				this instanceof SameSizeNary ||
				this instanceof TernaryOperation ||
				this instanceof BitCompareOp ||
				this instanceof NameExp ||
				this instanceof KnownValueCheck ||
				this instanceof BooleanConstant ||
				this instanceof FakeEdge ||
				this instanceof SentinelValue ||
				this instanceof MuxExpr ||
				this instanceof IdentityNode ||
				this instanceof ObriLiaCall ||
				this instanceof PairSplitOperation ||
				this instanceof XorExpr ||
				this instanceof Register)) {
			throw new RuntimeException("The expression '" + this + "' of class " + this.getClass().getName() + "  is not a boolean. The user is " + user);
		}
	}

	public void mark() {
		marked = true;
	}

	public boolean isMarked() {
		return marked;
	}

	/**
	 * val is made into a BitVector of the constant's own width before the value comparison.
	 * Non-constants always give false.
	 */
	public boolean isConstantValue(long val) {
		if (this instanceof IntConstant) {
			IntConstant n = (IntConstant) this;
			BitVector bigVal = BitVector.ofLong(n.getNumber().getWidth(), val);
			return n.getNumber().sameValue(bigVal);
		} else {
			return false;
		}
	}

	public boolean isConstantEqual(BitVector val) {
		if (this instanceof IntConstant) {
			IntConstant n = (IntConstant) this;
			return n.getNumber().sameValue(val);
		} else {
			return false;
		}
	}

	/**
	 * True only for an ObriLiaCall whose first child is a named symbol called "_obrilia_" followed
	 * by name.
	 */
	public boolean isNamedPart(String name) {
		if (this instanceof ObriLiaCall) {
			ObriLiaCall iec = (ObriLiaCall) this;
			if (iec.getChild(0) instanceof NamedSymbol) {
				return ((NamedSymbol) iec.getChild(0)).getName().equals("_obrilia_" + name);
			}
		}
		return false;
	}

	/**
	 * Dispatches on exp2's kind of size to the matching setter, so the once-only rule and the
	 * context registration both apply. exp2 must already have a size.
	 */
	public void copySizeFrom(Expression2 exp2) {
		if (exp2.size == ValueType.Bit) {
			setBitSize();
		} else if (exp2.size.isInt()) {
			setPrimitiveSize(exp2.size.getSize());
		} else if (exp2.size.isFloat()) {
			setFloatSize(exp2.size.getSize());
		} else if (exp2.size == ValueType.Void) {
			setVoidSize();
		} else {
			throw new RuntimeException("Unknown primitive size " + exp2.size);
		}
	}

	/**
	 * Plain field write with no context registration; BoolsToBytes overrides it to check its child
	 * count.
	 */
	public void setSize(ValueType size2) {
		this.size = size2;
	}

	/**
	 * The same dispatch as copySizeFrom, taken from a ValueType instead of another expression.
	 */
	public void setSizeOf(ValueType ds) {
		if (ds == ValueType.Void) {
			setVoidSize();
		} else if (ds == ValueType.Bit) {
			setBitSize();
		} else if (ds.isInt()) {
			setPrimitiveSize(ds.getSize());
		} else if (ds.isFloat()) {
			setFloatSize(ds.getSize());
		} else {
			throw new RuntimeException("Bad size " + ds);
		}
	}

	public void setSingleByte() {
		setPrimitiveSize(1);
	}

	protected boolean isConstantBits(boolean allSet, ValueType size) {
		assert size.isInt();
		return isConstantBitsSized(allSet, size.getSize() * 8);
	}

	/**
	 * Builds a value of theWidth one bits at the constant's byte size, inverts it when allSet is
	 * false, and compares it by value with the constant. Non-constants give false.
	 */
	protected boolean isConstantBitsSized(boolean allSet, int theWidth) {
		// check that it's a constant
		if (!(this instanceof IntConstant)) {
			return false;
		}
		IntConstant c = (IntConstant) this;
		BitVector lng = BitVector.ones(c.getNumber().byteSize(), theWidth);
		if (!allSet) {
			lng = lng.not();
		}
		return lng.sameValue(c.getNumber());
	}

	/**
	 * False only for a ComparisonSimplifier whose condition is NOT_EQUAL; every other node gives
	 * true.
	 */
	public boolean isNotNotEqual() {
		if (this instanceof ComparisonSimplifier) {
			ComparisonSimplifier ce = (ComparisonSimplifier) this;
			if (ce.condCode() == CondCode.NOT_EQUAL) {
				return false;
			}
		}
		return true;
	}

	public boolean matchesAnyIn(Set aktValues) {
		for (Expression2 akt : (Set<Expression2>) aktValues) {
			if (sameAs(akt)) {
				return true;
			}
		}
		return false;
	}

	// returns a new bit expression for the sign bit of this expression
	public Expression2 extractSignBit() {
		// The sign bit is the top bit. For example, a 4-byte size gives index 31, which is tested
		// by a BitCompareOp that is then given the one-bit size.
		final int signBitNum = size.getSize() * 8 - 1;
		Expression2 res = new BitCompareOp(OperandParser.of(signBitNum, 4), this);
		res.setBitSize();
		return res;
	}

	// How big is the tree? checkComplexity rejects trees above a fixed limit
	public abstract int getComplexity();

	@Nullable
	public Long getConstantLong() {
		return null;
	}

	/**
	 * The value of an expression known to be constant; any other expression throws.
	 */
	public long getUnsignedValue() {
		// The base getConstantLong returns null, so on any class that doesn't override it this
		// always throws.
		Long value = getConstantLong();
		if (value == null) {
			throw new IllegalStateException("The expression " + this + " is not a constant");
		}
		return value;
	}

}
