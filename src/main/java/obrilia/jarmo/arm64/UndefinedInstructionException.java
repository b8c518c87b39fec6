package obrilia.jarmo.arm64;

// Thrown while decoding when a word uses a reserved field value, so it is no instruction.
// ArmDisasmDecoder.decode catches it and returns the word as an unknown statement.
public class UndefinedInstructionException extends RuntimeException {

    public UndefinedInstructionException(String message) {
        super(message);
    }
}
