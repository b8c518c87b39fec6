/*
 * Runs forever on the watchdog thread, checking actions then sleeping one second; any throwable,
 * including an interrupt while sleeping, is logged and exits the JVM.
 */
package obrilia;

class WatchdogRunnable implements Runnable {
    private final Watchdog watchdog;

    WatchdogRunnable(Watchdog watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public void run() {
        while (true) {
            try {
                watchdog.checkActions();
                Thread.sleep(1000L);
            } catch (Throwable e) {
                Watchdog.LOG.error("Something went wrong.", e);
                System.exit(1);
            }
        }
    }
}
