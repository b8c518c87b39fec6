/*
 * Callbacks around each pass; PassRunner passes indices that start at 1.
 */
package obrilia;

public interface PassListener {
    void onPassStart(DecompilerPass pass, int index, Decompiler Decompiler);
    void onPassEnd(DecompilerPass pass, int index, Decompiler context);
    void onPassFailed(DecompilerPass pass, int index, Decompiler context, Exception ex);
}
