package obrilia;

/**
 * A rep-prefixed x86 string instruction as the disassembly writes it, "/rep /addr16 movsw" or
 * "/es /repne /addr32 scasb": what it does, the width of its count and pointer registers (the
 * address size), the size of its elements and the registers and memory it works on. mode is null
 * for a rep prefix on any other instruction.
 */
final class MemOperand {
    final CompareMode mode;
    final CompareMode compareMode;
    /** Width of cx, si and di: the address size. */
    final OperandSize width;
    /** Element size as macro names end in it: B, W, L or Q. */
    final String suffix;
    /** The fill and search macros have no further variants. */
    final String variant = "";
    /** The accumulator of the element size, which stos stores and scas compares. */
    final String value;
    final String countReg;
    final String srcReg;
    final String dstReg;
    /** Segment of the source operand: the override or ds. */
    final String segment;
    final boolean hasSegment;
    /** Element size in hex digits. */
    final String offset;
    private final int elementSize;

    MemOperand(IntelMacroTable owner, AsmLine line) {
        String[] words = line.mnemonic.trim().split(" +");
        String op = words[words.length - 1].replaceAll("^[bwlqed][.]", "");
        String rep = null;
        String override = null;
        OperandSize addressWidth = owner.registers.defaultWidth();
        for (int i = 0; i < words.length - 1; i++) {
            String word = words[i].replace("/", "");
            if (word.startsWith("rep")) {
                rep = word;
            } else if ("addr16".equals(word)) {
                addressWidth = OperandSize.Word;
            } else if ("addr32".equals(word)) {
                addressWidth = OperandSize.Long;
            } else if ("addr64".equals(word)) {
                addressWidth = OperandSize.Quad;
            } else if (word.matches("^[cdefgs]s$")) {
                override = word;
            }
        }
        width = addressWidth;
        countReg = pointer("cx", width);
        srcReg = pointer("si", width);
        dstReg = pointer("di", width);
        hasSegment = override != null;
        segment = hasSegment ? override : "ds";

        String stem = op.length() > 1 ? op.substring(0, op.length() - 1) : op;
        elementSize = elementSize(op.charAt(op.length() - 1));
        boolean whileEqual = !"repne".equals(rep);
        if (elementSize == 0) {
            mode = null;
        } else if ("movs".equals(stem)) {
            mode = CompareMode.MULTI_COPY;
        } else if ("stos".equals(stem)) {
            mode = CompareMode.MULTI_FILL;
        } else if ("lods".equals(stem)) {
            mode = CompareMode.MULTI_LOAD;
        } else if ("cmps".equals(stem)) {
            mode = whileEqual ? CompareMode.MULTI_CMP_EQUAL : CompareMode.MULTI_CMP_UNEQUAL;
        } else if ("scas".equals(stem)) {
            mode = whileEqual ? CompareMode.MULTI_SCAN_COUNT : CompareMode.MULTI_SCAN_FIND;
        } else if ("ins".equals(stem)) {
            mode = CompareMode.MULTI_IN;
        } else if ("outs".equals(stem)) {
            mode = CompareMode.MULTI_OUT;
        } else {
            mode = null;
        }
        compareMode = mode;
        suffix = elementSize == 0 ? "" : AbstractCallEmitter.suffixOf(elementSize);
        value = elementSize == 0 ? null : owner.registers.registerName("ax", elementSize);
        offset = Integer.toHexString(elementSize);
    }

    private static int elementSize(char c) {
        switch (c) {
        case 'b':
            return 1;
        case 'w':
            return 2;
        case 'd':
            return 4;
        case 'q':
            return 8;
        default:
            return 0;
        }
    }

    /** The register family at the width: cx, ecx or rcx. */
    private static String pointer(String name, OperandSize width) {
        switch (width) {
        case Word:
            return name;
        case Quad:
            return "r" + name;
        default:
            return "e" + name;
        }
    }

    String srcPtr() {
        return srcReg;
    }

    String dstPtr() {
        return dstReg;
    }

    /** The source element: segment:[si]. */
    String srcAddress() {
        return segment + ":[" + srcReg + "]";
    }

    /** The destination element, always in es: es:[di]. */
    String dstAddress() {
        return "es:[" + dstReg + "]";
    }

    /** Turns the element count in reg into a byte count. */
    void loadCount(PreparedLines result, String reg) {
        int shift = Integer.numberOfTrailingZeros(elementSize);
        if (shift > 0) {
            result.addLines("~shl " + reg + ",0x" + shift);
        }
    }
}
