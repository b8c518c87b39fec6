/*
 * Turns FunctionType and OriginType objects back into the text form SignatureParser reads.
 * formatFunction builds the return list, name, parameter list and optional annotation block; the
 * declaration form adds register or stack location suffixes and annotations, while the signature
 * form prints only types and names. formatType recurses through pointer and array wrappers and
 * resolves type variables through the TypeLookup given at construction.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Serializes a {@link FunctionType} / signature in the same format expected by {@link SignatureParser}.
 */
public final class SignaturePrinter {

  /**
   * Used only when formatType meets a TypeVariable.
   */
  private final TypeLookup context;

  /**
   * @param context
   *     Used to resolve type variables when printing them.
   */
  public SignaturePrinter(TypeLookup context) {
    this.context = context;
  }

  public String toDeclarationString(@Nonnull FunctionType function) {
    return formatFunction(function, true);
  }

  public String toSignatureString(@Nonnull FunctionType function) {
    return formatFunction(function, false);
  }

  private String formatFunction(@Nonnull FunctionType function, boolean includeAnnotations) {
    ParameterList parameters = function.getParameters();
    // The declaration form prints parameter locations; the signature form prints types and names
    // only.
    PrintMode mode = includeAnnotations ? PrintMode.TYPE_NAME_TRANSFERPLACE : PrintMode.TYPE_NAME;
    final String parameterListText;
    {
      // With no parameters a varargs function prints empty parentheses with no "...", otherwise
      // "void", which the parser reads back as an empty list.
      if (parameters.size() == 0) {
        if (function.isVarargs()) {
          parameterListText = "";
        } else {
          parameterListText = "void";
        }
      } else {
        String text = formatParameters(parameters, mode);
        if (function.isVarargs()) {
          text += ", " + "...";
        }
        parameterListText = text;
      }
    }
    final String returnListText;
    {
      if (function.getReturns().size() == 0) {
        returnListText = "void";
      } else {
        // A single return prints as a bare type; several, or with annotations one that has a
        // location, are printed with names and braces, as the parser expects.
        boolean braced = function.getReturns().size() > 1
            || includeAnnotations && function.getReturns().get(0).getLocation().getKind() != LocationKind.UNKNOW;
        // Unbraced, the single return prints as its type alone, e.g. "u4"; braced, entries carry
        // names, e.g. "{u4 a, u4 b}".
        String t = formatParameters(function.getReturns(), braced ? mode : PrintMode.TYPE);
        if (braced) {
          t = '{' + t + '}';
        }
        returnListText = t;
      }
    }
    final String annotationText;
    {
      if (includeAnnotations) {
        annotationText = formatAnnotations(function);
      } else {
        annotationText = "";
      }
    }
    // The annotation block follows ')' with no space, e.g. "u4 add(u4 a <[0]>){fixed}".
    return returnListText + ' ' + function.getName() + '(' + parameterListText + ')' + annotationText;
  }

  /**
   * Builds the brace block in a fixed order: stack pops when non-zero, one rs. entry per
   * register-map entry in the map's order, the format pair, then the flag words; with none it
   * returns an empty string, and e.g. stack size 8 with isInlinable gives
   * "{calleePopsStack=8,fixed}".
   */
  private static String formatAnnotations(FunctionType function) {
    List<String> annotations = new ArrayList<>();
    if (function.getStackSize() != 0) {
      annotations.add("calleePopsStack=" + function.getStackSize());
    }
    for (Map.Entry me : ((Set<Map.Entry>) function.getRegisterMap().entrySet())) {
      annotations.add("rs." + ((Location) me.getKey()).toOperandString() + '=' + me.getValue());
    }
    if (function.getFormat() != null) {
      // Lowercased here; the parser uppercases it again before valueOf.
      annotations.add("format.type=" + function.getFormat().name().toLowerCase());
      assert function.getFormatIndex() >= 0;
      annotations.add("format.index=" + function.getFormatIndex());
    }
    if (function.isInlinable()) {
      annotations.add("fixed");
    }
    if (function.isCommutative()) {
      annotations.add("noReturn");
    }
    if (function.isPure()) {
      annotations.add("noMemoryRead");
    }
    if (function.isSideEffectFree()) {
      annotations.add("noMemoryWrite");
    }
    if (annotations.isEmpty()) {
      return "";
    } else {
      return '{' + StringUtil2.join(annotations, ",") + '}';
    }
  }

  private String formatParameters(ParameterList parameters, PrintMode mode) {
    List<String> sb = new ArrayList<>();
    for (int i = 0; i < parameters.size(); i++) {
      Parameter param = parameters.get(i);
      final String paramLocationSuffix;
      {
        Location location = param.getLocation();
        // The suffix is computed in every mode, so a location kind other than unknown, register or
        // stack throws even when only types are printed.
        if (location.getKind() == LocationKind.UNKNOW) {
          paramLocationSuffix = "";
        } else if (location.getKind() == LocationKind.REGISTER) {
          paramLocationSuffix = " <" + location.getRegisterName() + '>';
        } else if (location.getKind() == LocationKind.STACK) {
          paramLocationSuffix = " <[" + location.getStackIndex() + "]>";
        } else {
          throw new RuntimeException("assertion error");
        }
      }
      String type = formatType(param.getType());
      String name = param.getName();
      String paramSig;
      if (mode == PrintMode.TYPE) {
        paramSig = type;
      } else if (mode == PrintMode.TYPE_NAME) {
        // String concatenation prints a missing name as "null".
        paramSig = type + ' ' + name;
      } else if (mode == PrintMode.TYPE_NAME_TRANSFERPLACE) {
        paramSig = type + ' ' + name + paramLocationSuffix;
      } else {
        throw new RuntimeException();
      }
      sb.add(paramSig);
    }
    return StringUtil2.join(sb, ", ");
  }

  /**
   * A pointer appends '*' and an array appends " [n]" after the recursive text, e.g. an array of 4
   * pointers to u1 prints "u1* [4]"; integer types print their signedness letter and size,
   * matching the parser's integer pattern.
   */
  public String formatType(OriginType type) {
    assert type != null;
    if (type instanceof IntType) {
      IntType t = (IntType) type;
      final char kindChar;
      if (t.getKind() == Signedness.SIGNED) {
        kindChar = 's';
      } else if (t.getKind() == Signedness.UNSIGNED) {
        kindChar = 'u';
      } else if (t.getKind() == Signedness.UNDEF) {
        kindChar = 'd';
      } else {
        throw new RuntimeException();
      }
      return String.valueOf(kindChar) + t.getSize();
    } else if (type instanceof FloatType) {
      FloatType t = (FloatType) type;
      return 'f' + String.valueOf(t.getWidth());
    } else if (type instanceof BitType) {
      return "bit";
    } else if (type instanceof PointerType) {
      PointerType t = (PointerType) type;
      return formatType(t.getPointee()) + '*';
    } else if (type instanceof TypeVariable) {
      TypeVariable t = (TypeVariable) type;
      // The resolved type must be a NamedType or the cast throws ClassCastException; for a kind
      // with an empty keyword the text starts with a space.
      NamedType pointee = (NamedType) t.resolve(context);
      return structKeyword(pointee) + ' ' + pointee.getName();
    } else if (type instanceof VoidType) {
      return "void";
    } else if (type instanceof MemoryType) {
      MemoryType t = (MemoryType) type;
      assert t.getName() != null;
      return "struct " + t.getName();
    } else if (type instanceof UnknownType) {
      return "unknown-type";
    } else if (type instanceof ArrayType) {
      ArrayType t = (ArrayType) type;
      return formatType(t.getElementType()) + " [" + t.getCount() + "]";
    } else {
      throw new RuntimeException("type=" + type.getClass().getName() + " " + type);
    }
  }

  /**
   * Picks the keyword printed before a resolved type variable's name; an unlisted kind throws.
   */
  private static String structKeyword(NamedType t) {
    if (t instanceof MemoryType) {
      return "struct";
    } else if (t instanceof CompositeType || t instanceof FunctionType) {
      return "";
    } else if (t instanceof UnionType) {
      return "union";
    } else {
      throw new RuntimeException("assertion error");
    }
  }

}
