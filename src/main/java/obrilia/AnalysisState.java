package obrilia;

import java.util.TreeMap;

/**
 * Makes the signatures of the functions the program data knows only by name: no parameters and no
 * stack use, until the analysis guesses them, and one result of the architecture's default size
 * at no fixed place, which the calling convention puts in the accumulator. The result has no name:
 * the info file writes a single result as a bare type, and reads it back without one.
 */
public class AnalysisState {

    private final OperandParser options;

    /**
     * The operand parser of the binary's architecture, which gives the size of the result.
     */
    public AnalysisState(OperandParser options) {
        this.options = options;
    }

    public FunctionType create(String name) {
        ParameterList returns = new ParameterList();
        returns.add(new Parameter(new IntType(Signedness.UNDEF, options.getDefaultSize()), new Location()));
        return new FunctionType(FunctionOrigin.CREATED_BY_OBRILIA, name, returns, new ParameterList(),
                false, 0, new TreeMap<>(), false, null, -1, false, false, false);
    }
}
