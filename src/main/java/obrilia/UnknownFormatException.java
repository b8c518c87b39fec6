package obrilia;

/**
 * Thrown when no format handler recognizes a binary and it is not to be treated as a COM file.
 */
public class UnknownFormatException extends RuntimeException {

    public UnknownFormatException() {
        super("Unknown binary format");
    }
}
