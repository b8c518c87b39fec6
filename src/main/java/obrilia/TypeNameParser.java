/*
 * Turns a C type declaration into a list of tokens that callers take apart from the right.
 * normalize spaces out words and punctuation, joins '::' and '.' back together and merges runs of
 * '*'. It also replaces C type names with a letter plus the platform's byte size, for example
 * "unsigned int" with "u4" when int is 4 bytes. The constructor splits that text at spaces. The
 * parse and pop methods inspect and remove tokens only at the end of the list, so each call works
 * on what earlier calls left.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

// Represents the type portion of a C declaration to parse
public class TypeNameParser {
  private static final Log LOG = Log.get(TypeNameParser.class);
  /**
   * Replacing each zero-width boundary match with a space puts spaces around every word; "int*p"
   * becomes " int * p ".
   */
  private static final Pattern WORD_BOUNDARY = Pattern.compile("\\b");
  private static final Pattern WHITESPACE = Pattern.compile("\\s+");
  private static final Pattern COLON_SPACING = Pattern.compile("\\s*:\\s*");
  private static final Pattern DOT_SPACING = Pattern.compile("\\s*[.]\\s*");
  // Stands in for '$' while the declaration is split at word boundaries
  private static final String DOLLAR_PLACEHOLDER = "ʶ";
  /**
   * Mutable token list; every parse method removes tokens from its end.
   */
  private final List<String> tokens;

  /**
   * Rebuilt on every normalize call from the platform's slot sizes. Each code is s, u, d or f
   * followed by the size in bytes.
   */
  private static List<TypeRule> buildTypeRules(OperandSizes platform) {
    List<TypeRule> list = new ArrayList<>();

    int CHAR_SIZE = platform.slot1Size.getBytes();
    int CASM_SHORT_WIDTH = platform.slot2Size.getBytes();
    int CASM_INT_SIZE = platform.slot3Size.getBytes();
    int  CASM_LONG_SIZE = platform.slot4Size.getBytes();
    int  CASM_LONG_LONG_SIZE = platform.slot5Size.getBytes();
    int  CASM_SIZEOF_FLOAT = platform.slot9Size.getBytes();
    int  CASM_SIZEOF_DOUBLE = platform.slot10Size.getBytes();
    int  CASM_SIZEOF_LONG_DOUBLE = platform.slot11Size.getBytes();
    int  CASM_WCHAR_T_SIZE = platform.slot12Size.getBytes();

    list.add(new TypeRule("signed char", "s" + CHAR_SIZE));
    list.add(new TypeRule("unsigned char", "u" + CHAR_SIZE));
    list.add(new TypeRule("char", "d" + CHAR_SIZE));

    list.add(new TypeRule("short", "s" + CASM_SHORT_WIDTH));
    list.add(new TypeRule("short int", "s" + CASM_SHORT_WIDTH));
    list.add(new TypeRule("signed short", "s" + CASM_SHORT_WIDTH));
    list.add(new TypeRule("signed short int", "s" + CASM_SHORT_WIDTH));
    list.add(new TypeRule("unsigned short", "u" + CASM_SHORT_WIDTH));
    list.add(new TypeRule("unsigned short int", "u" + CASM_SHORT_WIDTH));

    list.add(new TypeRule("int", "s" + CASM_INT_SIZE));
    list.add(new TypeRule("signed", "s" + CASM_INT_SIZE));
    list.add(new TypeRule("signed int", "s" + CASM_INT_SIZE));
    list.add(new TypeRule("unsigned", "u" + CASM_INT_SIZE));
    list.add(new TypeRule("unsigned int", "u" + CASM_INT_SIZE));

    list.add(new TypeRule("long", "s" + CASM_LONG_SIZE));
    list.add(new TypeRule("signed long", "s" + CASM_LONG_SIZE));
    list.add(new TypeRule("long int", "s" + CASM_LONG_SIZE));
    list.add(new TypeRule("signed long int", "s" + CASM_LONG_SIZE));
    list.add(new TypeRule("unsigned long", "u" + CASM_LONG_SIZE));
    list.add(new TypeRule("unsigned long int", "u" + CASM_LONG_SIZE));

    list.add(new TypeRule("long long", "s" + CASM_LONG_LONG_SIZE));
    list.add(new TypeRule("signed long long", "s" + CASM_LONG_LONG_SIZE));
    list.add(new TypeRule("long long int", "s" + CASM_LONG_LONG_SIZE));
    list.add(new TypeRule("signed long long int", "s" + CASM_LONG_LONG_SIZE));
    list.add(new TypeRule("unsigned long long", "u" + CASM_LONG_LONG_SIZE));
    list.add(new TypeRule("unsigned long long int", "u" + CASM_LONG_LONG_SIZE));

    list.add(new TypeRule("float", "f" + CASM_SIZEOF_FLOAT));
    list.add(new TypeRule("double", "f" + CASM_SIZEOF_DOUBLE));
    list.add(new TypeRule("long double", "f" + CASM_SIZEOF_LONG_DOUBLE));

    list.add(new TypeRule("wchar_t", "d" + CASM_WCHAR_T_SIZE));

    // Remove const and restrict
    list.add(new TypeRule("const", ""));
    // const and restrict map to an empty string, so the words vanish but the spaces around them
    // stay.
    list.add(new TypeRule("restrict", ""));

    // Longest names first, so "unsigned long long int" is replaced whole before a shorter name
    // could match inside it. Replacing "int" first would turn "unsigned int" into "u4 s4" instead
    // of "u4".
    list.sort(new LengthComparator());
    return list;
  }

  /**
   * Whitespace is collapsed before type names are replaced. This is needed because the boundary
   * step turns "long long" into " long  long ", which would otherwise no longer match the rule
   * "long long".
   */
  public static String normalize(String decl, OperandSizes platform) {
    // Keep '$' inside names while splitting at word boundaries
    assert !decl.contains(DOLLAR_PLACEHOLDER);
    // The assert guarantees that every placeholder present after splitting came from a '$', so the
    // swap back restores exactly the original dollar signs.
    decl = decl.replace("$", DOLLAR_PLACEHOLDER);

    // Separates any C symbols.
    decl = WORD_BOUNDARY.matcher(decl).replaceAll(" ");
    // Get back the $ !
    decl = decl.replace(DOLLAR_PLACEHOLDER, "$");
    
    // Also split technical symbols
    decl = decl.replaceAll(Pattern.quote("<"), " < ");
    // These characters get spaces on both sides so each becomes its own token, even where \b adds
    // none; "[]" ends as "[ ]".
    decl = decl.replaceAll(Pattern.quote(">"), " > ");
    decl = decl.replaceAll(Pattern.quote("["), " [ ");
    decl = decl.replaceAll(Pattern.quote("]"), " ] ");
    decl = decl.replaceAll(Pattern.quote(","), " , ");
    decl = decl.replaceAll(Pattern.quote("{"), " { ");
    decl = decl.replaceAll(Pattern.quote("}"), " } ");
    // Collapses the runs of spaces the steps above create and trims the ends, so tokens are
    // separated by exactly one space.
    decl = WHITESPACE.matcher(decl).replaceAll(" ").trim();
    // Drop the spaces around ':' and '.'
    decl = COLON_SPACING.matcher(decl).replaceAll(":");
    decl = DOT_SPACING.matcher(decl).replaceAll(".");

    // One replaceAll pass cannot merge overlapping pairs: "* * *" becomes "** *", so the loop
    // repeats until it reaches "***".
    while (decl.contains("* *")) {
      decl = decl.replaceAll(Pattern.quote("* *"), "**");
    }

    // Replace C types by our internal representation.
    for (TypeRule typeRule : buildTypeRules(platform)) {
      // Word boundaries stop "int" from matching inside a name such as "print". Names are used as
      // regex text unquoted, which works because they hold only letters, underscores and spaces.
      decl = decl.replaceAll("\\b" + typeRule.cName + "\\b", typeRule.replacement);
    }
    return decl;
  }

  /**
   * Tokens are the normalized text split at single spaces, in left-to-right order.
   */
  public TypeNameParser(String decl, OperandSizes platform) {
    decl = normalize(decl, platform);
    String[] items = StringUtil2.split(decl, ' ');
    this.tokens = new ArrayList<>(Arrays.asList(items));
  }

  /**
   * Reads a trailing template part. "< name >" gives a Location built from name and drops three
   * tokens. "< [ 8 ] >" gives a Location built from the number 8 and drops five. Without a final
   * ">" nothing is removed and an empty Location is returned.
   */
  public Location parseTemplateArgs() {
    int count = this.tokens.size();
    if (">".equals(this.tokens.get(count - 1))) {
      // With a final ">" the list must hold at least three tokens, and five in the bracket form,
      // or get throws IndexOutOfBoundsException.
      if ("<".equals(this.tokens.get(count - 3))) {
        Location templateArgs = new Location(this.tokens.get(count - 2));
        this.popTokens(3);
        return templateArgs;
      } else {
        // Anything else ending in ">" must be the bracketed number form, checked from the right:
        // "]", then "[", then "<". A non-numeric middle token throws NumberFormatException.
        if (!"]".equals(this.tokens.get(count - 2))) {
          throw new TypeSyntaxException("Missing ']'");
        }
        if (!"[".equals(this.tokens.get(count - 4))) {
          throw new TypeSyntaxException("Missing '['");
        }
        if (!"<".equals(this.tokens.get(count - 5))) {
          throw new TypeSyntaxException("Missing '<'");
        }
        Location templateArgs = new Location(Integer.parseInt(this.tokens.get(count - 3)));
        this.popTokens(5);
        return templateArgs;
      }
    }
    return new Location();
  }

  /**
   * Peels trailing "[ n ]" groups while at least one token would remain before them, inserting
   * each at the front so dimensions keep source order: "s4 m [ 2 ] [ 3 ]" yields [2, 3] and leaves
   * "s4 m".
   */
  public List<Integer> parseArrayDims() {
    List<Integer> result = new ArrayList<>();
    while (this.tokens.size() >= 4) {
      int end = this.tokens.size();
      if (!"]".equals(this.tokens.get(end - 1)) || !"[".equals(this.tokens.get(end - 3))) break;
      int dim = Integer.parseInt(this.tokens.get(end - 2));
      result.add(0, dim);
      // Three removals at the same index, since each shifts the rest left; together they take "[",
      // n and "]".
      this.tokens.remove(end - 3);
      this.tokens.remove(end - 3);
      this.tokens.remove(end - 3);
    }
    return result;
  }

  /**
   * Counts the stars in the last token, which normalize has already merged into one run: "d1 **"
   * returns 2 and pops "**". A last token such as "*x" throws TypeSyntaxException. No star, or an
   * empty list, gives 0 and removes nothing.
   */
  public int countPointers() {
    int pointerCount = 0;
    int count = this.tokens.size();
    if (count > 0 && this.tokens.get(count - 1).startsWith("*")) {
      String s = this.tokens.get(count - 1);
      for (int i = 0; i < s.length(); i++) {
        if (s.charAt(i) != '*') {
          throw new TypeSyntaxException("Expected '*'");
        }
      }
      pointerCount = s.length();
      this.popToken();
    }
    return pointerCount;
  }

  public int tokenCount() {
    return this.tokens.size();
  }

  /**
   * Removes and returns the last token; on an empty list ArrayList.remove throws
   * IndexOutOfBoundsException.
   */
  public String popToken() {
    return this.tokens.remove(this.tokens.size() - 1);
  }

  private void popTokens(int count) {
    for (int i = 0; i < count; i++) {
      this.popToken();
    }
  }

  public String joinTokens() {
    return StringUtil2.join(this.tokens, " ");
  }

  /**
   * Returns the last token only if it is not the sole remaining token and does not start with '*'.
   * For "s4 count" it pops "count" and leaves "s4"; for "s4" or "s4 *" it returns null and removes
   * nothing. An empty list makes get throw.
   */
  @Nullable
  public String popBaseName() {
    String s = this.tokens.get(this.tokens.size() - 1);
    if (this.tokens.size() == 1 || s.startsWith("*")) {
      return null;
    }
    this.popToken();
    return s;
  }
}
