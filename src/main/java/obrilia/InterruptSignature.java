/*
 * Holds one interrupt table entry: its numbers and mode, plus the parsed function type, name and
 * terminating flag derived from the signature text.
 */
package obrilia;

public class InterruptSignature {
    final int interrupt;
    final int function;
    final RegisterMode mode;
    final FunctionType signature;
    final boolean terminating;
    final String name;

    public InterruptSignature(int interrupt, int function, RegisterMode mode, String signature) {
        this.interrupt = interrupt;
        this.function = function;
        this.mode = mode;
        signature = signature.replace("<cf>", "<eflags_cf>");
        signature = signature + "{fixed}";
        this.signature = new SignatureParser(OperandSizes.UNSIZED).parseFunction(signature, FunctionOrigin.ENVIRONMENT_SPECIFIC);
        // Checked only with assertions enabled: if the rewritten text contains void, the parsed
        // type must return void.
        assert !signature.contains("void") || this.signature.returnsVoid() : this.signature;
        this.name = this.signature.getName();
        // Set only for the name terminateWithReturnCode.
        this.terminating = name.equals("terminateWithReturnCode");
    }

}
