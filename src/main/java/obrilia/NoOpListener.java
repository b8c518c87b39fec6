/*
 * Receives pass start, end and failure events, including the failure's exception, and does nothing
 * with them.
 */
package obrilia;

public class NoOpListener implements PassListener {

	@Override
	public void onPassStart(DecompilerPass pass, int i, Decompiler d) {
		
	}

	@Override
	public void onPassEnd(DecompilerPass pass, int i, Decompiler d) {
		
	}

	@Override
	public void onPassFailed(DecompilerPass pass, int i, Decompiler d, Exception e) {
		
	}

}
