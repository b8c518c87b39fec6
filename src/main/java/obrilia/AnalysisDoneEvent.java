package obrilia;

/**
 * Posted on the bus when a program is loaded and analysed; the views then read it.
 */
public class AnalysisDoneEvent {
	private final LoadedProgram program;

	public AnalysisDoneEvent(LoadedProgram program) {
		this.program = program;
	}
}
