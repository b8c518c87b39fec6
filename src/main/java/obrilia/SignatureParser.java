/*
 * Parses text declarations (named declarations, bare types, typedefs, structs and function
 * signatures) into type objects. Every path tokenizes through TypeNameParser with the OperandSizes
 * config and resolves base names through resolveType, which consults a static TypeRegistry shared
 * by all instances, so typedefs and structs must be parsed before declarations that use their
 * names. parseFunction splits a signature into return list, name, parameter list and a trailing
 * brace attribute block, parses the lists with parseParameters and the block into
 * FunctionAttributes, then builds a FunctionType. Most errors surface as TypeSyntaxException, but
 * per-parameter failures are rethrown as plain RuntimeException.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses type, typedef, struct and function declarations.
 */
public final class SignatureParser {

  private static final boolean debugEnabled = false;
  private static final boolean strictMode = false;

  private static final Log logger = Log.get(SignatureParser.class);

  /**
   * Matches built-in integer names: d, s or u followed by 1, 2, 4, 8 or 16, e.g. "u4" or "s16";
   * "u3" does not match and falls to the later cases of resolveType.
   */
  private static final Pattern intTypePattern = Pattern.compile("^[dsu](1|2|4|8|16)$");
  /**
   * Matches float names f1, f2, f4, f8, f10 or f16; the number becomes the FloatType width.
   */
  private static final Pattern floatTypePattern = Pattern.compile("^f(1|2|4|8|10|16)$");

  /**
   * Passed to every TypeNameParser and normalize call, so tokenizing depends on these operand
   * sizes.
   */
  private final OperandSizes config;

  public SignatureParser(OperandSizes config) {
    this.config = config;
  }

  // ----- types ------------------------------------------------------------------------------------------------------

  public static final TypeRegistry typeRegistry = new TypeRegistry();

  /**
   * String is e.g. "d8 address" or "u1* buffer"
   */
  public TypedName parseNamedDeclaration(final String text) {
    // Tokens are consumed in a fixed order: pointers, array dimensions, the name token, then more
    // pointers; whatever tokens remain are joined into the base type name.
    TypeNameParser tnp = new TypeNameParser(text, config);
    int ptrsLeftCount = tnp.countPointers();
    List<Integer> arrayDims = tnp.parseArrayDims();
    String name = tnp.popToken();
    int ptrsRightCount = tnp.countPointers();
    OriginType baseType = null;
    if (tnp.tokenCount() > 0) {
      final String typeName = tnp.joinTokens();
      baseType = resolveType(typeName);
    }
    // Pointers or arrays need a base type, but a bare name with no type tokens passes with a null
    // type.
    if (!arrayDims.isEmpty() || ptrsLeftCount > 0 || ptrsRightCount > 0) {
      if (baseType == null) {
        throw new TypeSyntaxException("Expected a type");
      }
    }
    // The later-counted pointers wrap innermost, then arrays, then the first-counted pointers
    // outermost; e.g. one right pointer and dims [4] over u1 give ArrayType(PointerType(u1), 4).
    OriginType type = baseType;
    type = TypeWrappers.wrapPointers(type, ptrsRightCount);
    type = TypeWrappers.wrapArrays(type, arrayDims);
    type = TypeWrappers.wrapPointers(type, ptrsLeftCount);
    if (name == null) {
      throw new TypeSyntaxException("Expected a name");
    }
    TypedName ns = new TypedName(type);
    ns.setName(name);
    return ns;
  }

  /**
   * Any name resolveType accepts counts as known, including a plain unknown identifier that falls
   * back to an empty MemoryType; false comes only for no tokens, "void", an empty name or a
   * TypeSyntaxException such as a name with spaces or an unregistered struct.
   */
  public boolean isKnownType(final String text) {
    try {
      final TypeNameParser tnp = new TypeNameParser(text, config);
      tnp.parseArrayDims();
      if (tnp.tokenCount() < 1) {
        return false;
      }
      tnp.countPointers();
      final String typeName = tnp.joinTokens();
      if ("void".equals(typeName) || typeName.isEmpty()) {
        return false;
      }
      resolveType(typeName);
      return true;
    } catch (TypeSyntaxException e) {
      return false;
    }
  }

  /**
   * Note that this method does NOT parse variable and parameter names
   */
  public OriginType parseType(final String text) {
    // Array dimensions are taken before pointers and end up inside them, e.g. ptrCount 1 with dims
    // [4] gives PointerType(ArrayType(base, 4)); empty input or a type name of exactly "void"
    // throws.
    final TypeNameParser tnp = new TypeNameParser(text, config);
    final List<Integer> arrayDims = tnp.parseArrayDims();
    if (tnp.tokenCount() < 1) {
      throw new TypeSyntaxException();
    }
    final int ptrCount = tnp.countPointers();
    final String typeName = tnp.joinTokens();
    if ("void".equals(typeName)) {
      throw new TypeSyntaxException();
    }
    return TypeWrappers.wrapPointers(TypeWrappers.wrapArrays(resolveType(typeName), arrayDims), ptrCount);
  }

  /**
   * e.g. "typedef s1* zstring;"
   */
  public void parseTypedef(final String text) {
    // Every "typedef " and every ';' in the text is removed, not just the leading and trailing
    // ones, and the rest is parsed as a parameter: the type, then the new name.
    final String text2 = text.trim();
    assert text2.startsWith("typedef ");
    final Parameter par = parseParameter(text2.replace("typedef ", "").replace(";", ""), false);
    // A repeated name replaces the earlier type, and since typedefs are checked first in
    // resolveType a typedef can shadow a built-in name.
    typeRegistry.typedefs.put(par.getName(), par.getType());
  }

  /**
   * Expects "struct Name { field; field; size=N; };"; the trailing "};" is stripped before
   * matching, and if the pattern fails with assertions disabled, group(1) throws
   * IllegalStateException.
   */
  public MemoryType parseStruct(final String unFixedText) {
    final String text = unFixedText.trim().replaceAll("\\}\\s*;$", "");
    final Matcher matcher = Pattern.compile("^struct\\s+(\\w+)\\s*\\{(.*)$").matcher(text);
    final boolean matches = matcher.matches();
    assert matches;
    final String name = matcher.group(1);
    final String body = TypeNameParser.normalize(matcher.group(2), config);
    final FieldList fields = new FieldList();
    int givenFieldCount = 0;
    int calculatedSize = 0;
    // Each ';'-separated part is either a key=value setting or a field; only the key "size" is
    // read and other keys are ignored, while a part with more than one '=' goes to the field
    // parser.
    for (final String part : StringUtil2.split(body, ';')) {
      final String trimmedPart = part.trim();
      if (!trimmedPart.isEmpty()) {
        final String[] temp2 = StringUtil2.split(trimmedPart, '=');
        if (trimmedPart.contains("=") && temp2.length == 2) {
          final String semanticName = temp2[0].trim();
          final String content = temp2[1].trim();
          if ("size".equals(semanticName)) {
            givenFieldCount = Integer.parseInt(content);
          }
        } else {
          final Parameter parameter = parseParameter(trimmedPart, false);
          final OriginType type = parameter.getType();
          // Fields are packed with no padding, each offset being the running sum of earlier sizes;
          // e.g. "u4 x; u2 y; size=6" puts x at 0 and y at 4 with total 6, provided those types
          // report sizes 4 and 2.
          final StructField field = new StructField(calculatedSize, type);
          field.setName(parameter.getName());
          fields.add(field);
          calculatedSize += type.sizeOf((TypeLookup) null);
        }
      }
    }
    // A given size of 0 means no size was stated, so the check is skipped and the struct takes
    // the summed field size.
    if (givenFieldCount != 0 && givenFieldCount != calculatedSize) {
      throw new AnalysisException("Size mismatch in struct " + name + "; user-given-size = " + givenFieldCount + " size-of-fields = " + calculatedSize + " pairs=" + fields);
    }
    final MemoryType structType = new MemoryType(calculatedSize, fields, name);
    // Stored under "struct " plus the name, the same key resolveType looks up for "struct Name"; a
    // redefinition replaces the earlier one.
    typeRegistry.structs.put("struct " + name, structType);
    return structType;
  }

  // ---- function signature -------------------------------------------------------------------------------------------

  public FunctionType parseFunction(final String rawText, final FunctionOrigin origin) {
    // Example: "u4 add(u4 a, u4 b){fixed}" yields attributes "fixed", head "u4 add", name "add",
    // return text "u4" and parameter text "u4 a, u4 b".
    String text = TypeNameParser.normalize(rawText, config);
    // --- extract parts ---
    String attributeText = "";
    if (text.indexOf('(') == -1) {
      throw new TypeSyntaxException("Expected a '('");
    }
    if (!text.endsWith(")") && !text.endsWith("}")) {
      throw new TypeSyntaxException("Should end with ')' or '}'");
    }
    // The attribute block runs from the last '{' to the final '}', so a braced return part before
    // it does not cut it short.
    if (text.endsWith("}")) {
      attributeText = text.substring(text.lastIndexOf('{') + 1, text.length() - 1).trim();
      text = text.substring(0, text.lastIndexOf('{')).trim();
      if (!text.endsWith(")")) {
        throw new TypeSyntaxException("Should end with ')'");
      }
    }
    final String head = text.substring(0, text.indexOf('(')).trim();
    final String paramText = text.substring(text.indexOf('(') + 1, text.length() - 1).trim();
    // The name follows the last space of the head; a head with no space makes lastIndexOf return
    // -1 and substring throws StringIndexOutOfBoundsException.
    String functionName = head.substring(head.lastIndexOf(' ')).trim();
    String returnText = head.substring(0, head.lastIndexOf(' '));
    // Several returns come in braces, e.g. "{u4 a, u4 b} f(void)", and the braces are stripped
    // before the list is split.
    if (returnText.startsWith("{")) {
      if (!returnText.endsWith("}")) {
        throw new TypeSyntaxException("Return part should end with '}'");
      }
      returnText = returnText.substring(1, returnText.length() - 1);
    }
    // --- parse non-simple types ---
    ParameterList retParams = parseParameters(returnText, false).parameters;
    // A lone void return or parameter list means none, so its single entry is removed; return
    // lists are parsed with the flag off, so their entries need no names and may not use "...".
    if (retParams.size() == 1 && retParams.get(0).getType() instanceof VoidType) {
      retParams.removeAt(0);
    }
    ParameterList2 callParams = parseParameters(paramText, true);
    if (callParams.parameters.size() == 1 && callParams.parameters.get(0).getType() instanceof VoidType) {
      callParams.parameters.removeAt(0);
    }
    // --- parse function attributes ---
    FunctionAttributes fa = parseFunctionAttributes(attributeText);
    // Every attribute field is passed through; unset ones keep their defaults, such as formatIndex
    // -1 and a null formatType.
    return new FunctionType(origin, functionName, retParams, callParams.parameters, callParams.varargs,
        fa.calleePops, fa.registerBindings, fa.fixed, fa.formatType, fa.formatIndex,
        fa.noReturn, fa.noMemoryRead, fa.noMemoryWrite);
  }

  /**
   * Attributes are comma-separated: the bare flags fixed, noReturn, noMemoryRead and
   * noMemoryWrite, or key=value pairs for register bindings, format settings and callee stack
   * pops.
   */
  private static FunctionAttributes parseFunctionAttributes(String text) {
    FunctionAttributes ret = new FunctionAttributes();
    for (final String paTmp : StringUtil2.split(text, ',')) {
      final String pa = paTmp.trim();
      if (!pa.isEmpty()) {
        if ("fixed".equals(pa)) {
          // special - fixed annotation
          ret.fixed = true;
        } else if ("noReturn".equals(pa)) {
          // special - noReturn annotation
          ret.noReturn = true;
        } else if ("noMemoryRead".equals(pa)) {
          // special - -pure annotation
          ret.noMemoryRead = true;
        } else if ("noMemoryWrite".equals(pa)) {
          // special - side-effect-free annotation
          ret.noMemoryWrite = true;
        } else {
          final String[] stringPair = StringUtil2.split(pa, '=');
          assert stringPair.length == 2;
          final String rawKey = stringPair[0].trim();
          final String value = stringPair[1].trim();
          // Spaces around dots are collapsed so "rs . x" reads as "rs.x".
          final String key = rawKey.replace(" . ", ".");
          if (key.startsWith("rs.")) {
            final String reg = key.replace("rs.", "");
            Location location;
            // "rs.[n]" binds stack slot n and any other rs. suffix names a register; the value
            // must be an exact PreservationKind constant name or valueOf throws
            // IllegalArgumentException.
            if (reg.startsWith("[")) {
              location = new Location(Integer.parseInt(reg.replace("[", "").replace("]", "")));
            } else {
              location = new Location(reg);
            }
            final PreservationKind kind = PreservationKind.valueOf(value);
            // The TreeMap orders bindings by Location's natural order; a repeated location keeps
            // the last kind.
            ret.registerBindings.put(location, kind);
          } else {
            switch (key) {
              case "format.type":
                // The value is uppercased before lookup, so any letter case of the constant name
                // is accepted.
                ret.formatType = FormatKind.valueOf(value.toUpperCase());
                break;
              case "format.index":
                ret.formatIndex = Integer.parseInt(value);
                break;
              case "calleePopsStack":
                ret.calleePops = Integer.parseInt(value);
                break;
              default:
                // With assertions disabled an unknown key is ignored without error.
                assert false : text + " >>" + pa + "<<";
            }
          }
        }
      }
    }
    // format.type and format.index must come together; either one alone throws.
    if ((ret.formatType != null) != (ret.formatIndex != -1)) {
      throw new RuntimeException("Both format.type and format.index have to be provided for " + text);
    }
    return ret;
  }

  /**
   * Commas inside <...> do not split an item; only one bracket level is tracked and a nested '<'
   * is asserted against.
   */
  private ParameterList2 parseParameters(String text, final boolean inputParams) {
    final List<String> items = new ArrayList<>();
    StringBuilder temp = new StringBuilder();
    int bracketLevel = 0;
    for (int i = 0; i < text.length(); i++) {
      final char ch = text.charAt(i);
      if (ch == '<') {
        assert bracketLevel == 0;
        bracketLevel = 1;
        temp.append(ch);
      } else if (ch == '>') {
        assert bracketLevel != 0;
        bracketLevel = 0;
        temp.append(ch);
      } else if (ch == ',' && bracketLevel == 0) {
        items.add(temp.toString().trim());
        temp = new StringBuilder();
      } else {
        temp.append(ch);
      }
    }
    items.add(temp.toString().trim());
    // Blank items are dropped, stepping i back to recheck the shifted element; empty text thus
    // gives no parameters and "a,,b" gives two.
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isEmpty()) {
        items.remove(i);
        i--;
      }
    }
    // ---- check for varargs '...'
    ParameterList list = new ParameterList();
    boolean isVarargs = false;
    for (int i = 0; i < items.size(); i++) {
      final String item = items.get(i);
      // "..." must be last and is allowed only in input lists; the loop stops there so it is never
      // parsed as a parameter.
      if ("...".equals(item)) {
        // check for usage errors
        if (i != items.size() - 1) {
          throw new TypeSyntaxException("Varargs '...' are only allowed at the end of the parameter list");
        }
        if (!inputParams) {
          throw new TypeSyntaxException("Varargs '...' are only allowed in parameter lists.");
        }
        isVarargs = true;
        break;
      }
      list.add(parseParameter(item, inputParams));
    }
    // ---- check for duplicate register usage
    List<String> regNames = new ArrayList<>();
    // Each register name may appear once, so two parameters bound to the same register throw;
    // stack locations are not checked.
    for (int i = 0; i < list.size(); i++) {
      Parameter pair = list.get(i);
      Location location = pair.getLocation();
      if (location.getKind() == LocationKind.REGISTER) {
        String name = location.getRegisterName();
        if (regNames.contains(name)) {
          throw new TypeSyntaxException("The register " + name + " can not be used for " + pair + " since it is already used.");
        } else {
          regNames.add(name);
        }
      }
    }
    return new ParameterList2(list, isVarargs);
  }

  /**
   * Any failure, including TypeSyntaxException, is rethrown as a plain RuntimeException carrying
   * the text, so callers catching TypeSyntaxException will not catch it.
   */
  private Parameter parseParameter(final String s, final boolean hasRegisters) {
    try {
      return parseParameterDecl(s, hasRegisters);
    } catch (Exception e) {
      throw new RuntimeException("Failed to parse pair '" + s + "' and " + hasRegisters);
    }
  }

  /**
   * Consumes an optional angle-bracket location first, then array dimensions, name, pointers and
   * type name; input parameters need a name unless the type is void, while return entries may be a
   * bare type.
   */
  private Parameter parseParameterDecl(String s, boolean hasRegisters) {
    // e.g. "u4 count" or "u1* name"
    final TypeNameParser tnp = new TypeNameParser(s, config);
    final Location location = tnp.parseTemplateArgs();
    final List<Integer> arrayDims = tnp.parseArrayDims();
    if (tnp.tokenCount() < 1) {
      throw new TypeSyntaxException("At least a type is expected.");
    }
    final String name = tnp.popBaseName();
    final int pointerDepth = tnp.countPointers();
    final String typeName = tnp.joinTokens();
    if (hasRegisters && !"void".equals(typeName) && name == null) {
      throw new RuntimeException("The parameter " + StringUtil2.quote(s) + " has no name");
    }
    // Wraps as parseType does: arrays inside pointers.
    final OriginType type = TypeWrappers.wrapPointers(TypeWrappers.wrapArrays(resolveType(typeName), arrayDims), pointerDepth);
    final Parameter param = new Parameter(type, location);
    param.setName(name);
    return param;
  }

  // ---- type name -> type object solving ----------------------------------------------------------------------------

  private static OriginType resolveType(final String typeName) {
    // Lookup order is typedefs, structs, then built-in names, so a registered entry wins over a
    // matching built-in.
    final OriginType type;
    if (typeRegistry.typedefs.containsKey(typeName)) {
      type = (OriginType) typeRegistry.typedefs.get(typeName);
    } else if (typeRegistry.structs.containsKey(typeName)) {
      type = (OriginType) typeRegistry.structs.get(typeName);
    } else if (intTypePattern.matcher(typeName).matches()) {
      // "s2" gives a SIGNED IntType of size 2 and "d8" an UNDEF one of size 8; the else branch
      // cannot be reached since the pattern admits only d, s and u.
      final int size = StringUtil2.parseIntOrThrow(typeName.substring(1));
      Signedness sign;
      if (typeName.charAt(0) == 'd') {
        sign = Signedness.UNDEF;
      } else if (typeName.charAt(0) == 'u') {
        sign = Signedness.UNSIGNED;
      } else if (typeName.charAt(0) == 's') {
        sign = Signedness.SIGNED;
      } else {
        throw new RuntimeException("Should not happen.");
      }
      type = new IntType(sign, size);
    } else if (floatTypePattern.matcher(typeName).matches()) {
      final int width = StringUtil2.parseIntOrThrow(typeName.substring(1));
      type = new FloatType(width);
    } else if ("void".equals(typeName)) {
      type = new VoidType();
    } else if ("bit".equals(typeName)) {
      type = new BitType();
    } else {
      // An unregistered "struct X" or a name with spaces throws; any other unknown word becomes a
      // fresh zero-size MemoryType with no fields, not added to the registry.
      if (typeName.startsWith("struct ")) {
        throw new TypeSyntaxException("The definition of '" + typeName + "' is missing");
      }
      if (typeName.contains(" ")) {
        throw new TypeSyntaxException("The name '" + typeName + "' is not a valid type");
      }
      type = new MemoryType(0, new FieldList(), typeName);
    }
    return type;
  }

}
