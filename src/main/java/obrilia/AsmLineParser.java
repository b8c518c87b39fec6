/*
 * Turns one listing text line back into an AsmLine, the reverse of AsmLine's full text form. The
 * text before the first space holds address and size, split at the last plus before that space.
 * The rest is split on spaces into slash-prefixed prefixes, the mnemonic and the operands.
 * Operands are split on commas, but when brackets or parentheses appear, commas inside them are
 * kept. The returned line has no TargetInfo.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Splits an assembly line into its components.
 */
public final class AsmLineParser {
    private static final Log LOG = Log.get(AsmLineParser.class);
    private static final boolean VERBOSE = false;
    private static final String[] NO_ARGS = new String[0];

    /**
     * Process one asm line:
     * Convert the line into a {@link AsmLine}.
     *
     * @param line the text in the form "address+size mnemonic operands"
     * @return parsed line
     */
    public static AsmLine parse(final String line) {
        final int firstSpace = line.indexOf(' ');
        // A line of 11 characters or fewer, or one whose first space comes before index 10,
        // throws, with the index and length in the message.
        if (line.length() <= 11 || firstSpace < 10) {
            throw new IllegalArgumentException(
                    String.format("index=%d line.len=%d line='%s'", firstSpace, line.length(), line));
        }
        // Searching backwards from the first space lets the address text itself contain plus
        // signs.
        final int lastPlus = line.lastIndexOf('+', firstSpace);
        assert lastPlus != -1 : line;

        // parse address and size
        final int size = Integer.parseInt(line.substring(lastPlus + 1, firstSpace));
        final CodeAddress address = AddressFactory.parse(line.substring(0, lastPlus));
        if (address.sub == 0) {
            assert size > 0 : line;
        } else {
            assert size == 0 : line;
        }

        // split mnemonic from operands
        final String m = collapseSpaces(line.substring(firstSpace + 1).trim()).trim();
        final String[] p = StringUtil2.split(m, ' ');
        List<String> mnemonic = new ArrayList<>();
        List<String> operands = new ArrayList<>();
        // Leading tokens that start with a slash stay prefixes, and the first other token becomes
        // the command; both kinds go into the mnemonic, and every later token is an operand. For
        // "/lock add eax,1" the mnemonic is "/lock add" and the operand text is "eax,1".
        ParseState state = ParseState.NextIsPrefix;
        for (String p2 : p) {
            switch (state) {
                case NextIsPrefix:
                    if (!p2.startsWith("/")) {
                        state = ParseState.NextIsCommand;
                    }
                    break;

                case NextIsCommand:
                    state = ParseState.NextIsArgs;
                    break;

                case NextIsArgs:
                    break;
            }
            if (state == ParseState.NextIsPrefix || state == ParseState.NextIsCommand) {
                mnemonic.add(p2);
            } else {
                operands.add(p2);
            }
        }

        final String mnemonicText = StringUtil2.join(mnemonic, " ");
        assert !mnemonicText.endsWith(" ") : line;

        final String operandText = StringUtil2.join(operands, " ").trim();
        final String[] operandArray;
        if (operandText.isEmpty()) {
            operandArray = NO_ARGS;
        } else if (operandText.indexOf('(') != -1 || operandText.indexOf('[') != -1) {
            operandArray = splitArguments(operandText).toArray(new String[0]);
        } else {
            operandArray = StringUtil2.split(operandText, ',');
        }

        return new AsmLine(address, size, mnemonicText, operandArray);
    }

    /**
     * Deletes one space of a double space until none remain, so "a   b" becomes "a b".
     */
    private static String collapseSpaces(String s) {
        String b = s.replace('\t', ' ');
        int p = b.indexOf("  ");
        if (p < 0) return b;
        StringBuilder s2 = new StringBuilder(b);
        s2.deleteCharAt(p);
        while ((p = s2.indexOf("  ")) >= 0) {
            s2.deleteCharAt(p);
        }
        return s2.toString();
    }

    private static List<String> splitArguments(final String operand) {
        // e.g. 4(%ebp, %eax,4)
        final StringTokenizer tok = new StringTokenizer(operand, "(),[]", true);
        List<String> operands = new ArrayList<>();
        int bracket = 0;
        StringBuilder term = new StringBuilder();
        while (tok.hasMoreElements()) {
            final String token = tok.nextToken();
            if ("(".equals(token) || "[".equals(token)) {
                bracket = 1;
            } else if (")".equals(token) || "]".equals(token)) {
                bracket = 0;
            } else if (",".equals(token) && bracket == 0) {
                // operand done
                operands.add(term.toString());
                term = new StringBuilder();
                continue;
            }
            term.append(token);
        }
        // A trailing comma leaves an empty term, which is dropped.
        if (term.length() > 0) {
            operands.add(term.toString());
        }
        return operands;
    }
}
