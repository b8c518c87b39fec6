/*
 * Stateless factory whose shared INSTANCE returns a new NoopMonitor per call, ignoring source and
 * size.
 */
package obrilia;

public class NoopMonitorFactory implements MethodContext {

    public static final NoopMonitorFactory INSTANCE = new NoopMonitorFactory();

    @Override
    public Monitor createTask(String source, int size) {
        return new NoopMonitor(this);
    }
}
