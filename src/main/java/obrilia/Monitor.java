/*
 * Callbacks for progress of a monitored read: bytes consumed, close outcome and completion.
 */
package obrilia;

public interface Monitor {

    void finish();

    void markClosed(boolean ok);

    void addBytes(int magnitude);


}
