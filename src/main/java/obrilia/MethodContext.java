package obrilia;

/**
 * Makes the progress monitors of a task: a console bar, a progress dialog or nothing at all.
 * Callers ask under several names; each makes a monitor for a task of that size.
 */
public interface MethodContext {

    Monitor createTask(String name, int total);

    default Monitor createMonitor(String name, int total) {
        return createTask(name, total);
    }

    default Monitor newMonitor(String name, int total) {
        return createTask(name, total);
    }

    default Monitor create(String name, int total) {
        return createTask(name, total);
    }

    default Monitor start(String name, int total) {
        return createTask(name, total);
    }

    default Monitor startMonitor(String name, int total) {
        return createTask(name, total);
    }

    default Monitor begin(String name, int total) {
        return createTask(name, total);
    }
}
