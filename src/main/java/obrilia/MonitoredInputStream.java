/*
 * Wraps an input stream and reports consumption to a Monitor created at construction by
 * MonitorProvider's current factory, given the source label and the wrapped stream's available()
 * estimate as size. Each read and skip forwards to the wrapped stream and adds the returned count
 * only when it is positive, so end of stream (-1) and empty reads add nothing. IOExceptions from
 * the wrapped stream are rethrown unchanged but undeclared.
 */
package obrilia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MonitoredInputStream extends FilterInputStream {

    private final Monitor stats;

    public MonitoredInputStream(String source, InputStream in) {
        super(in);
        int size;
        try {
            // available() is only an estimate of the bytes readable without blocking, not
            // necessarily the total length.
            size = in.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        stats = MonitorProvider.getFactory().createMonitor(source, size);
    }

    public int read() {
        try {
            final int ret = in.read();
            if (ret >= 0) {
                stats.addBytes(1);
            }
            return ret;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public int read(byte[] b) {
        try {
            final int ret = in.read(b);
            if (ret > 0) {
                stats.addBytes(ret);
            }
            return ret;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public int read(byte[] b, int off, int len) {
        try {
            final int ret = in.read(b, off, len);
            if (ret > 0) {
                stats.addBytes(ret);
            }
            return ret;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public long skip(long n) {
        try {
            final long ret = in.skip(n);
            if (ret > 0) {
                stats.addBytes((int) ret);
            }
            return ret;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void close() {
        try {
            in.close();
            // Reached only when the inner close succeeds; a failing close leaves the monitor
            // unnotified.
            stats.markClosed(true);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public synchronized void reset() {
        // Always throws, so this stream can never be rewound.
        throw new RuntimeException();
    }

    /**
     * Rethrows any throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
