/*
 * Unchecked exception carrying a decode error message, thrown by ByteReader.throwIfError.
 */
package obrilia;

public class DecodeException2 extends RuntimeException {
    public DecodeException2(String message) {
        super(message);
    }
}
