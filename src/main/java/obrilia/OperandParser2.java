/*
 * Turns operand text made of a body, a dot and a one-letter size extension into an Expression2
 * tree. parse hands off to parseTyped, which strips the extension and classifies the body by
 * trying the patterns in a fixed order: numbers, booleans, registers, variables, quoted labels,
 * comparison operators, then opcode calls. It then stamps the size named by the extension onto the
 * result. A call body is cut by splitArgs at top-level commas, and each argument is parsed
 * recursively. An OpcodeRegistry maps call names to the node classes that NodeFactory builds.
 */
package obrilia;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperandParser2 {
	// Regular expressions.
	private static final Pattern DECIMAL_PATTERN = Pattern.compile("^-?[0-9]+$");
	/**
	 * Only lower-case digits after 0x match, so a form such as 0xFF falls through every later
	 * branch and ends in the bad-syntax error.
	 */
	private static final Pattern HEX_PATTERN = Pattern.compile("^0x[0-9a-f]+$");
	private static final Pattern BOOL_PATTERN = Pattern.compile("^(true|false)$");
	private static final Pattern REG_PATTERN = Pattern.compile("^reg_.*$");
	/**
	 * Because matches() needs the whole string, this accepts any one of four forms: a var_ prefix,
	 * exactly local, a para prefix, or g_0x with lower-case hex.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("^(var_.*)|local|(para.*)|(g_0x[0-9a-f]+)$");
	private static final Pattern QUOTED_PATTERN = Pattern.compile("^\".*\"$");
	/**
	 * Apart from == and !=, integer operators carry an s or u prefix; the float set below has
	 * none, so == and != match both sets and the number type decides which node is built.
	 */
	private static final Pattern INT_CMP_PATTERN = Pattern.compile("^([su]<|[su]<=|[su]>|[su]>=|==|!=)$");
	private static final Pattern FLOAT_CMP_PATTERN = Pattern.compile("^(<|<=|>|>=|==|!=)$");
	/**
	 * The greedy second group runs to the last closing parenthesis: for
	 * ADD(reg_a.l,SUB(1.l,2.l).l) it captures everything between ADD( and the final ).
	 */
	private static final Pattern CALL_PATTERN = Pattern.compile("^([A-Z2_]+)\\((.*)\\)$");

	/**
	 * Shared by every recursive parseTyped call on this parser to resolve call names.
	 */
	private final OpcodeRegistry opcodes = new OpcodeRegistry();

	/**
	 * Parse the given string, which is assumed to represent an operand ending in a size extension.
	 * 
	 * @param text Operand text.
	 * 
	 * @return Corresponding expression.
	 */
	public Expression2 parse(String text) {
		// With a null number type, a bare comparison operator such as == is not accepted at top
		// level and reaches the bad-syntax error.
		return parseTyped(text, null);
	}

	/**
	 * Parse the given string, which is assumed to represent an operand ending in a size extension.
	 * 
	 * @param text Operand text.
	 * @param numberType Integer or floating point, used only by comparisons which take their type from their arguments.
	 * 
	 * @return Corresponding expression.
	 */
	private Expression2 parseTyped(String text, NumberType numberType) {
		Expression2 res;

		text = text.trim();
		// The text needs at least two characters, and its last two must be a dot and one of the
		// listed letters.
		if (!text.matches("^.*[.][bwlozsdeqc]$")) {
			throw new RuntimeException(
					"Failed to parse '" + text + "' because it doesn't end with a size extension.");
		}
		String ext = text.substring(text.length() - 1);
		assert ext.length() == 1;
		char extc = ext.charAt(0);
		// Drops both the dot and the letter: 0x1f.w yields t = 0x1f and ext = w.
		String t = text.substring(0, text.length() - 2);

		// This must come before the general decimal branch, so that 1.z becomes a boolean rather
		// than a number; the assert only checks the 0 or 1 body when assertions are enabled.
		if (DECIMAL_PATTERN.matcher(t).matches() && ext.equals("z")) {
			assert t.equals("0") || t.equals("1");
			res = new BooleanConstant(t.equals("1"));
		} else if (DECIMAL_PATTERN.matcher(t).matches()) {
			// sizeBytes only knows b, w, l, q and o, so a decimal with another extension (other
			// than z, handled above) throws; for example -3.b gives BigInteger -3 at 1 byte.
			res = OperandParser.createNumber(new BigInteger(t), sizeBytes(ext));
		} else if (HEX_PATTERN.matcher(t).matches()) {
			// Long.valueOf reads at most a positive signed 64-bit value, so a body such as
			// 0xffffffffffffffff throws NumberFormatException.
			res = OperandParser.createNumber(Long.valueOf(t.replace("0x", ""), 16).longValue(), sizeBytes(ext));
		} else if (BOOL_PATTERN.matcher(t).matches()) {
			assert ext.equals("z");
			res = new BooleanConstant(t.equals("true"));
		} else if (REG_PATTERN.matcher(t).matches()) {
			res = new Register(t.replace("reg_", ""));
		} else if (VAR_PATTERN.matcher(t).matches()) {
			// Every occurrence of var_ is removed; local, para and g_0x names keep their full
			// text.
			res = new LabelValue(t.replace("var_", ""));
		} else if (QUOTED_PATTERN.matcher(t).matches()) {
			// All double quotes are removed, not just the enclosing pair.
			res = new Label(t.replace("\"", ""));
		} else if (INT_CMP_PATTERN.matcher(t).matches() && numberType == NumberType.INT) {
			res = new CompareConstant(t);
		} else if (FLOAT_CMP_PATTERN.matcher(t).matches() && numberType == NumberType.FLOAT) {
			res = new CompareOp(t);
		} else {
			Matcher m;
			if ((m = CALL_PATTERN.matcher(t)).matches()) {
				String opcode = m.group(1);
				String argsText = m.group(2);
				// Only direct arguments of CMP and FCMP receive a number type; a nested call
				// computes its own, so the type never reaches further down.
				NumberType t2 = opcode.equals("CMP") ? NumberType.INT : (opcode.equals("FCMP") ? NumberType.FLOAT : null);
				List<Expression2> args = new ArrayList<>();
				for (String argText : splitArgs(argsText)) {
					args.add(parseTyped(argText, t2));
				}

				if (opcode.equals("UNDEF")) {
					assert args.isEmpty();
					res = new UndefValue();
				} else {
					// Each argument was parsed, sized and attached before the parent node is
					// created.
					res = NodeFactory.INSTANCE.createWithChildren(opcodes.findNodeClass(opcode), args);
				}
			} else {
				throw new RuntimeException("Bad syntax: '" + t + "'");
			}
		}

		// The extension character is checked against each ValueType code in turn: integer kinds
		// set a primitive size in bytes, Bit sets a bit size and float kinds set a float size; a
		// letter that matches none throws.
		if (ValueType.Int1.getCode() == extc) {
			res.setPrimitiveSize(1);
		} else if (ValueType.Int2.getCode() == extc) {
			res.setPrimitiveSize(2);
		} else if (ValueType.Int4.getCode() == extc) {
			res.setPrimitiveSize(4);
		} else if (ValueType.Int8.getCode() == extc) {
			res.setPrimitiveSize(8);
		} else if (ValueType.Int16.getCode() == extc) {
			res.setPrimitiveSize(16);
		} else if (ValueType.Bit.getCode() == extc) {
			res.setBitSize();
		} else if (ValueType.Float1.getCode() == extc) {
			res.setFloatSize(1);
		} else if (ValueType.Float2.getCode() == extc) {
			res.setFloatSize(2);
		} else if (ValueType.Float4.getCode() == extc) {
			res.setFloatSize(4);
		} else if (ValueType.Float8.getCode() == extc) {
			res.setFloatSize(8);
		} else if (ValueType.Float10.getCode() == extc) {
			res.setFloatSize(10);
		} else if (ValueType.Float16.getCode() == extc) {
			res.setFloatSize(16);
		} else {
			throw new RuntimeException("ext=" + ext);
		}

		return res;
	}

	/**
	 * Maps b, w, l, q and o to 1, 2, 4, 8 and 16 bytes; any other letter throws a RuntimeException
	 * with no message.
	 */
	private int sizeBytes(String ext) {
		if ("b".equals(ext)) {
			return 1;
		} else if ("w".equals(ext)) {
			return 2;
		} else if ("l".equals(ext)) {
			return 4;
		} else if ("q".equals(ext)) {
			return 8;
		} else if ("o".equals(ext)) {
			return 16;
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * Subdivide the given function argument string into the separate arguments.
	 *
	 * @param argsText Textual function arguments
	 * @return Subdivided strings.
	 */
	private List<String> splitArgs(String argsText) {
		// Splits only at commas at parenthesis depth zero, so "CMP(a.l,b.l).z,3.l" gives two
		// arguments; empty input gives an empty list, as for UNDEF().
		List<String> args = new ArrayList<>();
		if (!argsText.isEmpty()) {
			int parenDepth = 0;
			StringBuilder currentArg = new StringBuilder();
			for (int i = 0; i < argsText.length(); i++) {
				char c = argsText.charAt(i);
				if (c == '(') {
					parenDepth++;
				} else if (c == ')') {
					parenDepth--;
				}
				if (c == ',' && parenDepth == 0) {
					// end of argument
					args.add(currentArg.toString());
					currentArg = new StringBuilder();
				} else {
					currentArg.append(c);
				}
			}
			// Adds the text after the last top-level comma; a trailing comma therefore yields an
			// empty argument, which then fails the extension check.
			args.add(currentArg.toString());
		}
		return args;
	}
}
