package obrilia.jarmo.arm64;

// Turns the values the decoder cannot print on its own, such as branch and literal targets, into
// text. ArmDisasmHelper formats every operand through one Formatter.
public interface Formatter {

    /**
     * Returns the text of a code or data address that an instruction refers to.
     */
    String formatLabel(long addr);
}
