package obrilia;

/**
 * Posted on the bus when the open program is closed. Carries no data.
 */
public class ProgramClosedEvent {
}
