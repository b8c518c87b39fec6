package obrilia;

/**
 * Posted on the bus when a program is opened, before its background load starts.
 */
public class ProgramLoadedEvent {
	private final LoadedProgram program;

	public ProgramLoadedEvent(LoadedProgram program) {
		this.program = program;
	}

	public LoadedProgram getProgram() {
		return program;
	}
}
