/*
 * Unchecked exception that carries only a message.
 */
package obrilia;

public class AnalysisException extends RuntimeException {

    public AnalysisException(String s) {
        super(s);
    }
}
