/*
 * Static string helpers: byte-to-character mapping, literal splitting and replacing, quoting with
 * escapes, joining, hex formatting of bytes, longs and sized signed or unsigned values, URL
 * encoding, trimming, identifier checks, path shortening and HTML line wrapping. The methods don't
 * depend on each other's state; shared fields are tables and patterns built once at class load.
 */
package obrilia;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil2 {

    /**
     * Maps each unsigned byte value to itself when it lies in 32..127 and to '.' otherwise; filled
     * once in the static block.
     */
    private static final char[] PRINTABLE;
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[_a-zA-Z][0-9_a-zA-Z]*$");
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n");

    static {
        PRINTABLE = new char[256];
        for (int i = 0; i < 32; i++) {
            PRINTABLE[i] = '.';
        }
        for (int i = 32; i < 128; i++) {
            PRINTABLE[i] = (char) i;
        }
        for (int i = 128; i < 256; i++) {
            PRINTABLE[i] = '.';
        }
    }

    private StringUtil2() {
    }

    public static String toPrintableChar(byte b) {
        // Masking with 0xff turns a negative byte into its unsigned index, e.g. (byte) -1 reads
        // entry 255.
        return String.valueOf(PRINTABLE[b & 0xff]);
    }

    /**
     * @return the number of occurrences of occ in s
     */
    public static int countChar(String s, char occ) {
        int result = 0;
        int index = 0;
        while (true) {
            int nextOcc = s.indexOf(occ, index);
            if (nextOcc == -1) break;
            result++;
            index = nextOcc + 1;
        }
        return result;
    }

    public static String[] split(String s, char occ) {
        return split(s, occ, 0);
    }

    /**
     * @param max: split at most this many times, 0:unlimited
     */
    public static String[] split(String s, char occ, int max) {
        // Counts separators first to size the array, capping at max when max is positive. E.g.
        // split("a,b,c", ',', 1) gives ["a", "b,c"]; a string without occ gives a one-element
        // array holding it.
        int occurrences = countChar(s, occ);
        if (max > 0 && occurrences > max) occurrences = max;
        String[] result = new String[occurrences + 1];
        int index = 0;
        for (int i = 0; i < occurrences; i++) {
            int nextOcc = s.indexOf(occ, index);
            result[i] = s.substring(index, nextOcc);
            index = nextOcc + 1;
        }

        result[occurrences] = s.substring(index); // last one: rest of the string
        return result;
    }

    public static String replaceAll2(String s, String searchFor, String replaceWith) {
        if (s.contains(searchFor)) {
            StringBuilder result = new StringBuilder();
            while (true) {
                // searchFor must be non-empty, since indexOf would return 0 every time and the
                // loop would never end. The match is literal, not a regex, and each search starts
                // after the previous replacement.
                int index = s.indexOf(searchFor);
                if (index == -1) break;
                result.append(s.substring(0, index));
                result.append(replaceWith);
                s = s.substring(index + searchFor.length());
            }
            if (s.length() > 0) {
                result.append(s);
            }
            return result.toString();
        }
        return s;
    }

    public static String quote(String s) {
        // NOTE: order is important here!
        s = replaceAll2(s, "\\", "\\\\");

        // Backslashes are doubled before these escapes are added, so the backslash each escape
        // introduces isn't doubled again; e.g. a newline ends up as backslash-n.
        s = replaceAll2(s, "\n", "\\n");
        s = replaceAll2(s, "\t", "\\t");
        s = replaceAll2(s, "\r", "\\r");

        return '"' + s + '"';
    }

    public static String quoteLiteral(String s) {
        return quote(s);
    }

    public static int parseIntOrThrow(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Can not parse '" + s + "'.", e);
        }
    }

    public static String join(List items, String sep) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between items, so an empty list gives "" and one item appears
        // alone; null items append as "null".
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            sb.append(o);
            if (i < items.size() - 1) sb.append(sep);

        }
        return sb.toString();
    }

    public static String join(Collection items, String sep) {
        return join(new ArrayList(items), sep);
    }

    public static String repeat(String s, int count) {
        StringBuilder stb = new StringBuilder();
        for (int i = 0; i < count; i++) stb.append(s);
        return stb.toString();
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex16(long value) {
        // The low 32 bits always give eight zero-padded digits; a nonzero high word prepends the
        // two digits of its lowest byte, e.g. 0x1000000ff gives "01000000ff".
        int i = (int) value;
        int iHi = (int) (value >> 32);
        StringBuilder a = new StringBuilder(10);
        if (iHi != 0) {
            a.append(HEX_DIGITS[iHi >> 4 & 0x0f]);
            a.append(HEX_DIGITS[iHi & 0x0f]);
            assert (iHi & 0xffff0000) == 0;
        }
        a.append(HEX_DIGITS[i >> 28 & 0x0f]);
        a.append(HEX_DIGITS[i >> 24 & 0x0f]);
        a.append(HEX_DIGITS[i >> 20 & 0x0f]);
        a.append(HEX_DIGITS[i >> 16 & 0x0f]);
        a.append(HEX_DIGITS[i >> 12 & 0x0f]);
        a.append(HEX_DIGITS[i >> 8 & 0x0f]);
        a.append(HEX_DIGITS[i >> 4 & 0x0f]);
        a.append(HEX_DIGITS[i & 0x0f]);
        return a.toString();
    }

    public static String toHex8(int i) {
        final StringBuilder ret = new StringBuilder(2);
        ret.append(HEX_DIGITS[i >> 4 & 0x0f]);
        ret.append(HEX_DIGITS[i & 0x0f]);
        return ret.toString();
    }

    /**
     * Does not show empty nibbles (even if size==4):
     * For example, formatHex($1200,4)->"$1200", formatHex($0100,4)->$100.
     */
    public static String formatHex(int value, int size, boolean signed) {
        assert (size == 1 || size == 2 || size == 4) : size;

        // The value is masked to size bytes and its sign read from that width's top bit; leading
        // zero nibbles are skipped. E.g. formatHex(0xff, 1, true) gives "$-1", unsigned "$ff";
        // formatHex(0x0100, 2, false) gives "$100".
        int valueUnsign = value;
        boolean negative = false;

        if (size == 1) {
            valueUnsign = value & 0xff;
            negative = (valueUnsign & 0x80) != 0;
        } else if (size == 2) {
            valueUnsign = value & 0xffff;
            negative = (valueUnsign & 0x8000) != 0;
        } else if (size == 4) {
            valueUnsign = value;
            negative = (valueUnsign & 0x80000000) != 0;
        }

        if (valueUnsign == 0) return "$0";

        StringBuilder sb = new StringBuilder(8);
        sb.append('$');

        if (signed && negative) {
            // Negating the zero-extended value leaves the magnitude in its low 8*size bits, the
            // only bits the loop reads; e.g. 0xff becomes -255, whose low byte is 0x01.
            valueUnsign = -valueUnsign;
            sb.append('-');
        }
        boolean nonempty = false;
        for (int ie = 8 * size - 4; ie >= 0; ie -= 4) {
            final int nibbl = (valueUnsign >> ie) & 0x0f;
            if (nibbl > 0) nonempty = true;
            if (nonempty) {
                sb.append(HEX_DIGITS[nibbl]);
            }
        }
        assert sb.length() > 1 : String.format("orig=%d/0x%x now=%d/0x%x size=%d signed=%s sb='%s'",
                value, value, valueUnsign, valueUnsign, size, signed, sb.toString());
        return sb.toString();
    }

    public static String urlEncode(String s) {
        try {
            // Uses form encoding, so a space becomes '+'; UTF-8 is supported by every Java
            // platform, so the catch is not expected to run.
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Counts the tab characters in s.
     */
    public static int countTabs(String s) {
        int ret = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\t') ret++;
        }
        return ret;
    }

    public static String trimTrailing(String s) {
        StringBuilder sb = new StringBuilder(s);
        // Length is re-read each pass because deletion shrinks the builder; an all-whitespace
        // string becomes empty.
        for (int i = sb.length(); i > 0; i = sb.length()) {
            char ch = sb.charAt(i - 1);
            if (!Character.isWhitespace(ch)) break;
            sb.deleteCharAt(i - 1);
        }
        return sb.toString();
    }


    public static int countOccurrences(String text, String pattern) {
        // The pattern is quoted so its characters match literally; the count is the number of
        // pieces minus one, e.g. "a.b.c" with "." gives 2.
        return text.split(Pattern.quote(pattern)).length - 1;
    }

    public static boolean isIdentifier(String s) {
        return s != null && IDENTIFIER_PATTERN.matcher(s).matches();
    }

    public static String shortenPath(File f, int maxLength) {
        String s = f.toString();
        if (s.length() <= maxLength) return s;
        String[] elements = s.split(Pattern.quote(File.separator));
        String cand = "";
        boolean relativePath = elements[0].isEmpty();

        // Builds a suffix from the last element backward and returns "..." plus it once the suffix
        // plus three exceeds maxLength while i is above 1 (first element empty, as when the path
        // starts with the separator) or 0. E.g. "/home/user/projects/demo/file.txt" with maxLength
        // 20 returns ".../projects/demo/file.txt"; otherwise the full path comes back.
        for (int i = elements.length - 1; i >= 0; i--) {
            cand = File.separator + elements[i] + cand;
            if (cand.length() + 3 > maxLength && i > (relativePath ? 1 : 0)) {
                return "..." + cand;
            }
        }
        return s;
    }

    public static String toHtmlMultiline(String msg) {
        String s = NEWLINE_PATTERN.matcher(msg).replaceAll("<br>");
        s = "<html>" + s + "</html>";
        return s;
    }

    public static String uncapitalize(String s) {
        StringBuilder sb = new StringBuilder(s);
        // s must be non-empty, since charAt(0) throws on an empty string.
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        return sb.toString();
    }


}
