package obrilia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class PassRunner {
    /**
     * Keyed by "%02d_name", so the TreeMap sorts by pass index. It is static, so timings from
     * every runner accumulate in it.
     */
    private static final Map passTimings = new TreeMap();
    private static final Log LOG = Log.get(PassRunner.class);
    private static final boolean TRACE = false;

    private final Decompiler context;
    private final List passes;
    private final boolean quiet;

    public PassRunner(Decompiler context, List passes, boolean quiet) {
        this.context = context;
        this.passes = passes;
        this.quiet = quiet;
    }

    public void decompile(String regionType, PassListener listener) {
        final MethodContext methodContext = MonitorProvider.getFactory();

        // Per-pass milliseconds, filled only in quiet mode.
        final long[] timings = new long[passes.size()];
        final Monitor monitor = methodContext.startMonitor("decompile " + regionType, passes.size());
        try {
            if (quiet) {
                Set dumpPassIndex = new HashSet();

                try {
                    // The originals are saved so the finally block can restore them even when a
                    // pass throws.
                    final PrintStream origOut = System.out;
                    final PrintStream origErr = System.err;

                    try {
                        @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "resource"})
                        final PrintStream out2 = new PrintStream(new ByteArrayOutputStream());

                        // Both streams go to an in-memory buffer that is never read, which
                        // silences pass output.
                        System.setOut(out2);
                        System.setErr(out2);

                        for (int i = 0; i < passes.size(); i++) {
                            int passIndex = i + 1;

                            final DecompilerPass pass = (DecompilerPass) (passes.get(i));

                            final long t1 = System.currentTimeMillis();
                            runPass(listener, methodContext, passIndex, pass, monitor);
                            // Not recorded when the pass throws, because the exception leaves the
                            // loop.
                            timings[i] = System.currentTimeMillis() - t1;

                            if (dumpPassIndex.contains(passIndex)) {
                                dumpPass(pass, passIndex);
                            }
                            monitor.addBytes(1);
                        }
                    } catch (Throwable t) {
                        // Written to the saved stream, because System.out still points at the
                        // buffer here.
                        origOut.println(" failed: " + t.getMessage());

                        throw FileUtils.asRuntime(t);

                    } finally {
                        System.setOut(origOut);
                        System.setErr(origErr);
                    }

                } catch (Throwable t) {
                    LOG.warn("Quiet decompilation of " + context + " failed", t);

                    throw FileUtils.asRuntime(t);
                }

                for (int i = 0; i < timings.length; i++) {
                    long tt = timings[i];
                    // The threshold is 2000 ms; for example, 3500 ms logs "took too long:
                    // 3.5sec.".
                    if (tt > 2000) {
                        LOG.info("  pass " + ((DecompilerPass) passes.get(i)).getDescription() + " took too long: " + (tt / 1000.0) + "sec.");
                    }
                }
            } else {
                for (int i = 0; i < passes.size(); i++) {
                    final int passIndex = i + 1;

                    final DecompilerPass pass = (DecompilerPass) (passes.get(i));

                    PassTracker.INSTANCE.beginPass();
                    // Gives a header such as "###  3/12: prettify", with index and total padded to
                    // two characters.
                    LOG.info(String.format("### %2d/%2d: %s", passIndex, passes.size(), pass.getDescription()));

                    final long t1 = System.currentTimeMillis();
                    try {
                        runPass(listener, methodContext, passIndex, pass, monitor);
                    } finally {
                        // Recorded in finally, so a failing pass still has its duration stored
                        // before the exception propagates.
                        final long dt = System.currentTimeMillis() - t1;
                        recordTiming(pass, passIndex, dt);
                    }

                    // Reached only when the pass succeeded.
                    dumpPass(pass, passIndex);
                }
            }
        } finally {
            monitor.markClosed(true);
        }
    }

    /**
     * The watchdog action is opened before run and closed in finally. onPassEnd and the monitor
     * tick follow only success, while any Exception goes to onPassFailed and is rethrown
     * unchanged.
     */
    private void runPass(PassListener listener, MethodContext methodContext, int passIndex, DecompilerPass pass, Monitor monitor) {
        listener.onPassStart(pass, passIndex, context);
        try {
            final long id = Watchdog.beginAction(TimeUnit.MINUTES.toMillis(5), () -> "running pass '" + pass.getDescription() + "' on " + context);

            try {
                pass.run(methodContext, context);
            } finally {
                Watchdog.endAction(id);
            }

            listener.onPassEnd(pass, passIndex, context);
        } catch (Exception ex) {
            listener.onPassFailed(pass, passIndex, context, ex);
            throw ex;
        }
        monitor.addBytes(1);
    }

    private void reportTimings() {
        for (Map.Entry entry : (Set<Map.Entry>) passTimings.entrySet()) {
            Stats stats = (Stats) entry.getValue();
        }
    }

    /**
     * For example, pass 3 named "prettify" is stored under "03_prettify", and a null name gives
     * "03_null". Repeated runs add to the same Stats entry.
     */
    private void recordTiming(DecompilerPass pass, int passIndex, long dt) {
        final String passId = String.format("%02d_%s", passIndex, pass.getName());
        if (!passTimings.containsKey(passId)) {
            passTimings.put(passId, new Stats());
        }
        ((Stats) passTimings.get(passId)).add(dt);
    }

    private void dumpPass(DecompilerPass pass, int passIndex) {
        final DumpLevel dumpLevel = pass.getDumpLevel();
        final String passName = pass.getName();

        if (dumpLevel != DumpLevel.NONE) {
            if (dumpLevel == DumpLevel.ASM_LINES) {
                context.writeStatementsToFile(passIndex, passName);
            } else if (dumpLevel == DumpLevel.ASM_BLOCKS) {
                context.writeBlocksToFile(passIndex, passName);
            } else if(dumpLevel == DumpLevel.DOT_STATEMENTS) {
                context.writeToFileWithFlag(passIndex, true, "dot");
            } else if(dumpLevel == DumpLevel.DOT_BLOCKS) {
                context.writeToFileWithFlag(passIndex, false, "dot");
            } else if(dumpLevel == DumpLevel.REGIONS) {
                context.writeToFile(passIndex, passName+".blocks");
                context.writeResultToFile(passIndex, passName);
            } else if (dumpLevel == DumpLevel.STATEMENTS) {
                context.writeToFile(passIndex, passName);
            } else if (dumpLevel == DumpLevel.STATEMENTS_WITH_DEPS) {
                // The flag is set only around this write, so later dumps leave dependencies out.
                context.setDependencyDump(true);
                context.writeToFile(passIndex, passName);
                context.setDependencyDump(false);
            } else if (dumpLevel == DumpLevel.STATEMENTS_WITH_LOADS) {
                context.setLoadDump(true);
                context.writeToFile(passIndex, passName);
                context.setLoadDump(false);
            } else if (dumpLevel == DumpLevel.STATEMENTS_WITH_STORES) {
                context.setStoreDump(true);
                context.writeToFile(passIndex, passName);
                context.setStoreDump(false);
            } else {
                // Reached only for a null dump level, since every other value has a branch; the
                // message is then "null".
                throw new RuntimeException(String.valueOf(dumpLevel));
            }
        }
    }

}
