/*
 * Monitor whose callbacks all do nothing; it only keeps a reference to the factory that created
 * it.
 */
package obrilia;

class NoopMonitor implements Monitor {

    final NoopMonitorFactory factory;

    NoopMonitor(NoopMonitorFactory factory) {
        this.factory = factory;
    }

    @Override
    public void finish() {

    }

    @Override
    public void markClosed(boolean sucess) {

    }

    @Override
    public void addBytes(int delta) {

    }
}
