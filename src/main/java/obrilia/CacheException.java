/*
 * Unchecked exception that carries a message and an underlying cause.
 */
package obrilia;

public class CacheException extends RuntimeException {
    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
