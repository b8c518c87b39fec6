package obrilia;

/**
 * Posted on the bus when the load of a program starts.
 */
public class ProgramLoadingEvent {
	private final LoadedProgram program;

	public ProgramLoadingEvent(LoadedProgram program) {
		this.program = program;
	}
}
