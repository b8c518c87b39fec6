package obrilia;

/**
 * The pass listener of a command-line decompilation: it ignores the pass events, since a failure
 * reaches the caller as the exception that stops the run.
 */
public class DecompileOptions extends NoOpListener {
}
