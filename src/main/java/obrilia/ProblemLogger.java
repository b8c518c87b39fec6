package obrilia;

/**
 * Logs problem descriptions as warnings.
 */
public class ProblemLogger {
  private static final Log LOG = Log.get(ProblemLogger.class);

  /**
   * The prefix keeps problems recognisable among other warnings.
   */
  public void logProblem(String str) {
    LOG.warn("  problem: " + str);
  }
}
