package obrilia;

import java.util.TreeMap;

/**
 * Makes the signatures of the functions the program data knows only by name: no parameters, no
 * results and no stack use, until the analysis guesses them.
 */
public class AnalysisState {

    /**
     * The operand parser of the binary's architecture; the signatures made here do not depend on
     * it yet.
     */
    public AnalysisState(OperandParser options) {
    }

    public FunctionType create(String name) {
        return new FunctionType(FunctionOrigin.CREATED_BY_OBRILIA, name, new ParameterList(), new ParameterList(),
                false, 0, new TreeMap<>(), false, null, -1, false, false, false);
    }
}
