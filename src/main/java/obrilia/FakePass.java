/*
 * A pass whose run does nothing and which requests no dump.
 */
package obrilia;

public class FakePass extends DecompilerPass {
    public FakePass() {
        super("fake");
    }
    @Override
    public void run(MethodContext methodContext, Decompiler context) {}
}
