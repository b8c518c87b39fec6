/*
 * Holds a replaceable global supplier of monitor factories; by default it yields the shared
 * NoopMonitorFactory, and getFactory casts each supplied value.
 */
package obrilia;

import java.util.function.Supplier;

public class MonitorProvider {

    private static Supplier provider = () -> NoopMonitorFactory.INSTANCE;

    private MonitorProvider() {
    }

    public static MethodContext getFactory() {
        return (MethodContext)provider.get();
    }

    public static void setProvider(Supplier value) {
        provider = value;
    }

}
