package obrilia;

/**
 * The replacement lines that the ARM rewriters build, given at once or added one at a time.
 */
class AsmBuilder extends PreparedLines {

    AsmBuilder() {
        super();
    }

    AsmBuilder(String line, Object... more) {
        super(line, more);
    }
}
