/*
 * Rewrites calls whose callee is a NamedSymbol, in two replacer sweeps. In the first sweep, each
 * argument that folds to a constant address from which the data section yields a C string becomes
 * a Label holding that string. In the second sweep, when the callee's resolved function type
 * declares a printf or scanf format, the Label at the format position is parsed into a list of
 * argument types. Those types pick parts of NamedExprList arguments and are attached to the
 * variadic arguments through setTracking. The first sweep must finish before the second, because
 * expandFormatCall only proceeds when the format argument is already a Label.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Uses string literals in function calls and types the arguments of format functions. */
public class StringLiteralReplacer extends DecompilerPass
{
	private static final Log logger = Log.get(StringLiteralReplacer.class);

	private final ProgramData regInfo;
	private final Image dataSection;
	private final OperandSizes sizeTypes;

	public StringLiteralReplacer(
			ProgramData regInfo, Image dataSection, OperandSizes sizeTypes)
	{
		super("string_literals", "use string literals in function calls", DumpLevel.STATEMENTS);
		this.regInfo = regInfo;
		this.dataSection = dataSection;
		this.sizeTypes = sizeTypes;
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		decompiler.applyReplacer(new ContextualReplacer(false, false, true,
				new RecursiveReplacer(expr -> {
					if (expr instanceof ObriLiaCall) {
						ObriLiaCall call = (ObriLiaCall) expr;
						if (call.getChild(0) instanceof NamedSymbol) {
							try {
								Expression2 replaced = replaceFormatStrings(call);
								if (replaced != null) {
									return replaced;
								}
							} catch (Exception e) {
								// Any exception thrown while resolving the function or reading
								// strings is rethrown with the call's text in the message, so the
								// failing call is named.
								throw new RuntimeException("Failed to replace string literals in " + call, e);
							}
						}
					}
					return expr;
				})));
		decompiler.applyReplacer(new ContextualReplacer(false, false, true,
				new RecursiveReplacer(expr -> {
					if (expr instanceof ObriLiaCall) {
						ObriLiaCall call = (ObriLiaCall) expr;
						if (call.getChild(0) instanceof NamedSymbol) {
							Expression2 replaced = expandFormatCall(call);
							if (replaced != null) {
								return replaced;
							}
						}
					}
					return expr;
				})));
	}

	@Nullable private Expression2 expandFormatCall(ObriLiaCall call)
	{
		NamedSymbol ea = (NamedSymbol) call.getChild(0);
		FunctionType fti = regInfo.resolveFunction(ea, false);
		// A function type with no format leaves the call unchanged.
		if (fti.getFormat() == null) {
			return null;
		}
		// Child 0 is the callee, so argument k sits at child k+1; for example, a format index of 0
		// reads child 1.
		Expression2 first = call.getChild(fti.getFormatIndex() + 1);
		if (!(first instanceof Label)) {
			return null;
		}
		Label constant = (Label) first;
		List parsed = parseFormat(fti.getFormat(), constant.getSource());

		List newArgs = new ArrayList();
		newArgs.add(call.getChild(0));

		// formatIndex counts the children after the callee up to and including the format string.
		// The loop copies those children and leaves oldIndex on the first variadic argument. For
		// example, a format index of 1 gives formatIndex 2, the loop copies children 1 and 2, and
		// oldIndex ends at 3.
		int formatIndex = fti.getFormatIndex() + 1;
		int oldIndex = 1;
		for (int i = 0; i < formatIndex; i++) {
			newArgs.add(call.getChild(oldIndex));
			oldIndex++;
		}

		// Select the part of a NamedExprList that fits the parsed type
		// or leave the argument as is

		for (Object parsedObj : parsed) {
			OriginType type = (OriginType) parsedObj;

			Expression2 arg = call.getChild(oldIndex);
			Expression2 result;
			int size;
			if (arg instanceof NamedExprList) {
				NamedExprList parts = (NamedExprList) arg;
				Expression2 common = parts.findPart("common");
				Expression2 asDouble = parts.findPart("asDouble");
				Expression2 asLongDouble = parts.findPart("asLongDouble");
				// A part is chosen by comparing the parsed type's sizeOf(null) with one, two or
				// three times the argument's bit size, and oldIndex advances past that many
				// children. For example, with a 32-bit argument and a type size of 64, the
				// asDouble part is taken and oldIndex moves by 2. Larger types throw.
				if (type.sizeOf(null) <= arg.size.getBits()) {
					result = common;
					size = 1;
				} else if (type.sizeOf(null) <= 2 * arg.size.getBits()) {
					result = asDouble;
					size = 2;
				} else if (type.sizeOf(null) <= 3 * arg.size.getBits()) {
					result = asLongDouble;
					size = 3;
				} else {
					throw new RuntimeException();
				}
			} else {
				// Nothing to replace, insert expression as is
				size = 1;
				result = arg;
			}

			// Exactly one entry is added per parsed type, however many children it consumed, so
			// the positions in newArgs line up with the parsed list.
			oldIndex += size;
			newArgs.add(result);
		}

		// Entry 1 + formatIndex + i is the i-th variadic argument, because newArgs holds the
		// callee and formatIndex fixed arguments before it.
		for (int i = 0; i < parsed.size(); i++) {
			OriginType origin = (OriginType) parsed.get(i);
			// Attach the parsed format type to the argument
			((Expression2) newArgs.get(1 + formatIndex + i)).setTracking(origin);
		}
		// Children after the last consumed one are not copied, so the rebuilt call holds only the
		// callee, the fixed arguments and one argument per parsed type.
		return new ObriLiaCall(newArgs);
	}

	/** @return the call with string literals, or null if nothing was replaced */
	@Nullable private Expression2 replaceFormatStrings(ObriLiaCall call)
	{
		NamedSymbol ea = (NamedSymbol) call.getChild(0);
		FunctionType functionType = regInfo.resolveFunction(ea, false);
		ParameterList sc = functionType.getParameters();

		List newArgs = new ArrayList();
		newArgs.add(call.getChild(0));
		boolean modified = false;
		for (int i = 0; i < call.childCount() - 1; i++) {
			Expression2 child = call.getChild(i + 1);
			Long ea2 = child.getConstantLong();
			if (ea2 != null) {
				boolean fixed;
				// Arguments beyond the declared parameters are read with fixed set to false.
				// Declared ones pass whether TypeUtils.isPointerToOne holds for the parameter's
				// type.
				if (i < sc.size()) {
					fixed = TypeUtils.isPointerToOne(sc.get(i).getType());
				} else {
					fixed = false;
				}
				// A null result keeps the original argument. A string replaces the argument with a
				// Label, and the old child records the label as an equal trait.
				String string2 = dataSection.readCString(ea2, fixed);
				if (string2 != null) {
					Label label = new Label(string2);
					modified = true;
					child.addEqualTrait(label);
					newArgs.add(label);
				} else {
					newArgs.add(child);
				}
			} else {
				newArgs.add(child);
			}
		}
		if (modified) {
			return new ObriLiaCall(newArgs);
		}
		// Returning null makes the replacer lambda keep the original call.
		return null;
	}

	/**
	 * Only the PRINTF and SCANF kinds are handled; any other kind throws.
	 */
	public List parseFormat(FormatKind type, String format)
	{
		if (type == FormatKind.PRINTF) {
			return parsePrintf(type, format);
		}
		if (type == FormatKind.SCANF) {
			return parseScanf(type, format);
		}
		throw new RuntimeException("Unknown format type " + type);
	}

	/**
	 * Produces one type per consumed argument, in order, and a '*' width or precision adds a
	 * signed int of slot3Size bytes before the conversion's own type. For example, "%*d" yields
	 * two signed ints, and "%5.2lf" yields one FloatType of slot10Size bytes, because 'l' changes
	 * only the integer size.
	 */
	private List parsePrintf(FormatKind type, String format)
	{
		List parsed = new ArrayList();

		int i = 0;
		while (i < format.length()) {
			i = format.indexOf('%', i);
			if (i < 0) {
				break;
			}
			i++;
			// A "%%" pair consumes no argument and adds no type.
			if (format.charAt(i) == '%') {
				// Just an escaped % sign
				i++;
				continue;
			}

			// Skip flags, width and precision
			i = skipChars(format, i, "#0- +'I");
			if (format.charAt(i) == '*') {
				parsed.add(new IntType(Signedness.SIGNED, sizeTypes.slot3Size.getBytes()));
				i++;
			}
			i = skipChars(format, i, "0123456789");
			if (format.charAt(i) == '.') {
				i++;
				if (format.charAt(i) == '*') {
					parsed.add(new IntType(Signedness.SIGNED, sizeTypes.slot3Size.getBytes()));
					i++;
				}
				i = skipChars(format, i, "0123456789");
			}

			// Integer conversions default to slot3Size and float conversions to slot10Size. The
			// modifiers hh, h, ll, l, j, z and t change the integer size, and L changes only the
			// float size. "hh" and "ll" must be tested before "h" and "l", or they would match as
			// the single letters.
			OperandSize size = sizeTypes.slot3Size;
			OperandSize floatSize = sizeTypes.slot10Size;
			if (format.substring(i).startsWith("hh")) {
				size = sizeTypes.slot1Size;
				i += 2;
			} else if (format.substring(i).startsWith("h")) {
				size = sizeTypes.slot2Size;
				i++;
			} else if (format.substring(i).startsWith("ll")) {
				size = sizeTypes.slot5Size;
				i += 2;
			} else if (format.substring(i).startsWith("l")) {
				size = sizeTypes.slot4Size;
				i++;
			} else if (format.substring(i).startsWith("L")) {
				floatSize = sizeTypes.slot11Size;
				i++;
			} else if (format.substring(i).startsWith("j")) {
				size = sizeTypes.slot6Size;
				i++;
			} else if (format.substring(i).startsWith("z")) {
				size = sizeTypes.slot7Size;
				i++;
			} else if (format.substring(i).startsWith("t")) {
				size = sizeTypes.slot8Size;
				i++;
			}

			// Conversion
			char conv = format.charAt(i);
			// The conversion letter gives the integer's sign and the length modifier gives its
			// byte count. 'c' is always one unsigned byte, 's' is a pointer to an unsigned byte,
			// and 'p' is a pointer to a byte of undefined signedness.
			if (conv == 'd' || conv == 'i') {
				// Signed decimal
				parsed.add(new IntType(Signedness.SIGNED, size.getBytes()));
				i++;
			} else if (conv == 'x' || conv == 'X' || conv == 'o' || conv == 'u') {
				// Unsigned hex, octal, dec
				parsed.add(new IntType(Signedness.UNSIGNED, size.getBytes()));
				i++;
			} else if (conv == 'e' || conv == 'E' || conv == 'f' || conv == 'F' || conv == 'g' || conv == 'G' || conv == 'a' || conv == 'A') {
				// Float value
				parsed.add(new FloatType(floatSize.getBytes()));
				i++;
			} else if (conv == 'c') {
				// Char
				parsed.add(new IntType(Signedness.UNSIGNED, 1));
				i++;
			} else if (conv == 's') {
				// Zero terminated string
				parsed.add(new PointerType(new IntType(Signedness.UNSIGNED, 1)));
				i++;
			} else if (conv == 'p') {
				parsed.add(new PointerType(new IntType(Signedness.UNDEF, 1)));
				i++;
			} else {
				// An unknown conversion is logged and skipped by one character, and no type is
				// added for it.
				logger.warn("Failed to recognize format string of type " + type + " string is " + StringUtil2.quoteLiteral(format));
				i++;
			}
		}
		return parsed;
	}

	/**
	 * Each stored conversion yields a pointer to its element type, while a '*' directly after the
	 * '%' suppresses assignment, so nothing is added. For example, "%d%*s%lf" yields a pointer to
	 * a signed int of slot3Size and a pointer to a float of slot10Size.
	 */
	private List parseScanf(FormatKind type, String format)
	{
		List parsed = new ArrayList();

		int i = 0;
		while (i < format.length()) {
			i = format.indexOf('%', i);
			if (i < 0) {
				break;
			}
			i++;
			if (format.charAt(i) == '%') {
				// Just an escaped % sign
				i++;
				continue;
			}

			// Skip assignment suppressed
			boolean assignmentSuppressed = false;
			if (format.charAt(i) == '*') {
				i++;
				assignmentSuppressed = true;
			}

			// Skip the field width
			i = skipChars(format, i, "0123456789");

			OperandSize size = sizeTypes.slot3Size;
			// The default float size here is slot9Size, unlike in parsePrintf. 'l' selects
			// slot10Size for floats, while ll, L and q select slot5Size for integers and
			// slot11Size for floats.
			OperandSize floatSize = sizeTypes.slot9Size;
			String rest = format.substring(i);
			if (rest.startsWith("hh")) {
				size = sizeTypes.slot1Size;
				i += 2;
			} else if (rest.startsWith("h")) {
				size = sizeTypes.slot2Size;
				i += 1;
			} else if (rest.startsWith("j")) {
				size = sizeTypes.slot6Size;
				i += 1;
			} else if (rest.startsWith("ll") || rest.startsWith("L") || rest.startsWith("q")) {
				size = sizeTypes.slot5Size;
				floatSize = sizeTypes.slot11Size;
				// "ll" consumes two characters; "L" and "q" consume one each.
				i += rest.startsWith("ll") ? 2 : 1;
			} else if (rest.startsWith("l")) {
				size = sizeTypes.slot4Size;
				floatSize = sizeTypes.slot10Size;
				i += 1;
			} else if (rest.startsWith("t")) {
				size = sizeTypes.slot8Size;
				i += 1;
			} else if (rest.startsWith("z")) {
				size = sizeTypes.slot7Size;
				i += 1;
			}

			// Conversion
			OriginType element;
			char conv = format.charAt(i);
			if (conv == 'd' || conv == 'i') {
				// Signed decimal
				element = new IntType(Signedness.SIGNED, size.getBytes());
				i++;
			} else if (conv == 'x' || conv == 'X' || conv == 'o' || conv == 'u') {
				// Unsigned hex, octal, dec
				element = new IntType(Signedness.UNSIGNED, size.getBytes());
				i++;
			} else if (conv == 'e' || conv == 'E' || conv == 'f' || conv == 'g' || conv == 'a') {
				// Float value
				element = new FloatType(floatSize.getBytes());
				i++;
			} else if (conv == 'c' || conv == 's') {
				// Char and zero terminated string
				element = new IntType(Signedness.UNSIGNED, 1);
				i++;
			} else if (conv == '[') {
				// General character set
				element = new IntType(Signedness.UNDEF, 1);
				// The bracket set is consumed up to its closing ']', and the outer loop's next
				// indexOf starts from there.
				i = skipBracketSet(format, i);
			} else if (conv == 'p') {
				element = new IntType(Signedness.UNDEF, 1);
				i++;
			} else {
				logger.warn("Failed to recognize format string of type " + type + " string is " + StringUtil2.quoteLiteral(format));
				i++;
				element = null;
			}
			if (element != null && !assignmentSuppressed) {
				parsed.add(new PointerType(element));
			}
		}
		return parsed;
	}

	/** @return index of the closing ']' of the character set */
	private int skipBracketSet(String format, int i)
	{
		// ] Cant be the first char, ^ is optional, ^] is possible
		assert format.charAt(i) == '[';
		i++;
		if (format.charAt(i) == '^') {
			i++;
		}
		// A ']' right after '[' or '[^' is a member of the set, not its end. For example, in
		// "%[]a]" the scan steps over the first ']' and stops at the second.
		if (format.charAt(i) == ']') {
			i++;
		}
		while (format.charAt(i) != ']') {
			i++;
		}
		return i;
	}

	/** @return first index after character not in set */
	private int skipChars(String format, int i, String set)
	{
		// Returns i unchanged when the character at i is not in the set; for example, skipping
		// digits in "12d" from index 0 returns 2.
		while (set.indexOf(format.charAt(i)) >= 0) {
			i++;
		}
		return i;
	}
}
