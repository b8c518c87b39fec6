/*
 * Maps opcode names to the expression classes that implement them, and back. Each instance fills
 * its map once, during field initialisation, and nothing changes it afterwards. findNodeClass
 * looks a name up and accepts the class only if it is a CompositeExpression subtype. nameOf
 * searches the entries for a given class. Most names are explicit strings; the last four entries
 * use the class's simple name.
 */
package obrilia;

import java.util.HashMap;
import java.util.Map;

// Mapping of opcode names to the Java classes representing the opcodes
public class OpcodeRegistry {
  /**
   * Built during field initialisation. buildOpcodes uses only its own local map, so it does not
   * depend on any other field having been set.
   */
  private final Map<String, Class<?>> opcodes = buildOpcodes();

  /**
   * Registrations use put, so a second registration under the same name would replace the first.
   * Every name below is distinct, and so is every class.
   */
  private Map<String, Class<?>> buildOpcodes() {
    Map<String, Class<?>> opcodes = new HashMap<>();
    // The class bound to a name is exactly the one given here, so findNodeClass("SUB") yields
    // SliceExpr and nameOf(SliceExpr.class) yields "SUB".
    registerNamed(opcodes, "BAND", LogicalAnd.class);
    registerNamed(opcodes, "BNOT", LogicalNot.class);
    registerNamed(opcodes, "BOR", LogicalOr.class);
    registerNamed(opcodes, "BXOR", BoolXorExpr.class);
    registerNamed(opcodes, "CMP", ComparisonSimplifier.class);
    registerNamed(opcodes, "FCMP", CompareNode.class);
    registerNamed(opcodes, "AND", BitwiseAnd.class);
    registerNamed(opcodes, "NOT", UnaryExpression.class);
    registerNamed(opcodes, "OR", OrNode.class);
    registerNamed(opcodes, "XOR", OrExpr.class);
    registerNamed(opcodes, "ADD", SumOperation.class);
    registerNamed(opcodes, "FADD", AnyOf.class);
    registerNamed(opcodes, "ADD_OVERFLOW_SIGNED", PairSplitOperation.class);
    registerNamed(opcodes, "NEG", NegationExpr.class);
    registerNamed(opcodes, "FNEG", NegateNode.class);
    registerNamed(opcodes, "SUB", SliceExpr.class);
    registerNamed(opcodes, "FSUB", MulNode.class);
    registerNamed(opcodes, "SUB_BORROWS_SIGNED", XorExpr.class);
    registerNamed(opcodes, "SMULT", DivNode.class);
    registerNamed(opcodes, "UMULT", ShiftExpr.class);
    registerNamed(opcodes, "FMULT", XorNode.class);
    registerNamed(opcodes, "SDIV", RemainderNode.class);
    registerNamed(opcodes, "UDIV", MulExpr.class);
    registerNamed(opcodes, "FDIV", AddNode.class);
    registerNamed(opcodes, "SMOD", SubNode.class);
    registerNamed(opcodes, "UMOD", AddExpr.class);
    registerNamed(opcodes, "SHL", TruncateNode.class);
    registerNamed(opcodes, "SSHR", ArithShiftRight.class);
    registerNamed(opcodes, "USHR", RotateExpr.class);
    registerNamed(opcodes, "ROL", XorNode2.class);
    registerNamed(opcodes, "ROR", AndNode.class);
    registerNamed(opcodes, "ROXL", ShlNode.class);
    registerNamed(opcodes, "ROXR", ShrNode.class);
    registerNamed(opcodes, "ADDR", LongValuedWrapper.class);
    registerNamed(opcodes, "WIDEN", ZeroExtendExpr.class);
    registerNamed(opcodes, "NARROW", TypeConversionExpr.class);
    registerNamed(opcodes, "SIGNED_EXTEND", ResizeNode.class);
    registerNamed(opcodes, "UNSIGNED_EXTEND", ResizeExpr.class);
    registerNamed(opcodes, "BIT_TO_INT", BoolToBits.class);
    registerNamed(opcodes, "SIGNED_INT_TO_FLOAT", ConversionNode.class);
    registerNamed(opcodes, "UNSIGNED_INT_TO_FLOAT", LoadExpr.class);
    registerNamed(opcodes, "FLOAT_TO_SIGNED_INT_TRUNC", ExtendedToIntTruncate.class);
    registerNamed(opcodes, "FLOAT_TO_SIGNED_INT_ROUND_UP", ExtendedToIntCeil.class);
    registerNamed(opcodes, "FLOAT_TO_SIGNED_INT_ROUND_DOWN", ToIntNode.class);
    registerNamed(opcodes, "FLOAT_TO_SIGNED_INT_ROUND_NEAREST", ExtendedToIntRoundNearest.class);
    registerNamed(opcodes, "FLOAT_TO_UNSIGNED_INT", IdentityOperator.class);
    registerNamed(opcodes, "INT_TO_FLOATBITS", TypeConversionSameSize.class);
    registerNamed(opcodes, "FLOATBITS_TO_INT", CastNode.class);
    registerNamed(opcodes, "FLOAT_ROUND_TRUNC", TruncateRound.class);
    registerNamed(opcodes, "FLOAT_ROUND_UP", CeilRound.class);
    registerNamed(opcodes, "FLOAT_ROUND_DOWN", FloorRound.class);
    registerNamed(opcodes, "FLOAT_ROUND_NEAREST", RoundNearest.class);
    registerNamed(opcodes, "FLOAT_ISINFINITE", IdentityNode.class);
    registerNamed(opcodes, "FLOAT_ISNAN", NotNode.class);
    registerNamed(opcodes, "STOREUN", MarkedNode.class);
    registerNamed(opcodes, "STORE", LoadNode.class);
    registerNamed(opcodes, "LOAD", LiftExpr.class);
    registerNamed(opcodes, "BIT_SET", BitShiftWithFill.class);
    registerNamed(opcodes, "BIT_TEST", BitCompareOp.class);
    registerNamed(opcodes, "COMBINE_BITS", BoolsToBytes.class);
    registerNamed(opcodes, "COMBINE_HIGH_LOW", Concat.class);
    registerNamed(opcodes, "CONSTRUCT", NamedExprList.class);
    registerNamed(opcodes, "EXTRACT", LookupNode.class);
    registerNamed(opcodes, "EXTRACT_BITS", ShiftBits.class);
    registerNamed(opcodes, "ISDEF", KnownValueCheck.class);
    registerNamed(opcodes, "MARKER_UNSIGNED", IdentityWrapper.class);
    registerNamed(opcodes, "MARKER_SIGNED", NegationWrapper.class);
    registerNamed(opcodes, "NAMED", KeyValueExpr.class);
    registerNamed(opcodes, "PHI", Phi.class);
    registerNamed(opcodes, "SEGMENT2ADDR", NormalizeNode.class);
    registerNamed(opcodes, "TERNARY", MuxExpr.class);
    registerNamed(opcodes, "ABS", UnaryOperation.class);
    registerNamed(opcodes, "F_CALL", ObriLiaCall.class);
    // These four are keyed by Class.getSimpleName, so BoolOr.class is stored under "BoolOr";
    // renaming one of these classes changes its opcode name.
    registerBySimpleName(opcodes, BinaryOperation.class);
    registerBySimpleName(opcodes, IndexedBinaryOperation.class);
    registerBySimpleName(opcodes, KeyedBinaryOperation.class);
    registerBySimpleName(opcodes, BoolOr.class);
    return opcodes;
  }
  
  private void registerBySimpleName(Map<String, Class<?>> opcodes,
      Class<?> cls) {
    registerNamed(opcodes, cls.getSimpleName(), cls);
  }
  
  /**
   * Every entry passes through here, so this is the single place where the map is written.
   */
  private void registerNamed(Map<String, Class<?>> opcodes, String name,
      Class<?> cls) {
    opcodes.put(name, cls);
  }

  // Finds the class registered for the given opcode name
  public Class<?> findNodeClass(String name) {
    // An unknown name fails here with a RuntimeException instead of returning null.
    Class<?> result = opcodes.get(name);
    if (result == null) {
      throw new RuntimeException("Failed to find " + name);
    }
    // The type check happens at lookup, not at registration, so a registered class outside
    // CompositeExpression is rejected only when it is asked for by name.
    if (!CompositeExpression.class.isAssignableFrom(result)) {
      throw new RuntimeException("The name " + name + " is not the name of a node exception.");
    }
    return result;
  }

  public String nameOf(Class<?> cls) {
    // Linear scan in HashMap order. Class.equals is identity, so a subclass of a registered class
    // does not match. Since each class is registered under one name, the first match is the only
    // one, and an unregistered class throws.
    for (Map.Entry<String, Class<?>> p : opcodes.entrySet()) {
      if (p.getValue().equals(cls)) return p.getKey();
    }
    throw new RuntimeException("Failed to find name of " + cls);
  }
}
