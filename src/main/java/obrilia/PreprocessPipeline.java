/*
 * Runs a list of LinePreparers over a whole buffer of assembly lines, in order. The emitter
 * processes the buffer before and after the run. The section contiguity check runs before the
 * first preparer and after each one, and the program data is flushed at the end. Preparers run as
 * given; isEnabled is not consulted here.
 */
package obrilia;

import java.util.Iterator;
import java.util.List;

public class PreprocessPipeline {
    /**
     * Static switch shared by all instances; setting it to false skips every contiguity check.
     */
    static boolean checkSections = true;

    protected final ProgramData state;
    protected final AbstractCallEmitter asmLines;
    protected final SectionTable sections;
    private final boolean strict;

    public PreprocessPipeline(ProgramData state, AbstractCallEmitter asmLines, SectionTable sections, boolean strict) {
        this.asmLines = asmLines;
        this.sections = sections;
        this.state = state;
        this.strict = strict;
    }

    public void run(List<AsmLine> buffer, List<LinePreparer> preparers) {
        this.asmLines.processTasks(buffer);
        verifySections(buffer, this.sections);
        this.runPreparers(buffer, preparers);
        this.asmLines.processTasks(buffer);
        this.state.flushIfDirty();
    }

    private void runPreparer(List<AsmLine> buffer, LinePreparer preparer, MethodContext methodContext) {
        preparer.apply(buffer, this.asmLines, methodContext);
        if (checkSections) {
            assert this.sections != null;

            verifySections(buffer, this.sections);
        }

    }

    private void verifySections(List<AsmLine> buffer, SectionTable sections) {
        if (checkSections) {
            AsmLines.verifyContiguous(buffer, sections, strict);
        }

    }

    private void runPreparers(List<AsmLine> buffer, List<LinePreparer> preparers) {
        Iterator iterator;
        // Strict runs report no progress; otherwise a monitor counts one step per preparer and is
        // finished after the last one. Each preparer gets NoopMonitorFactory.INSTANCE as its
        // context, and strict is also passed on to the contiguity check.
        if (strict) {
            MonitorProvider.getFactory();
            iterator = preparers.iterator();

            while(iterator.hasNext()) {
                LinePreparer preparer = (LinePreparer)iterator.next();
                this.runPreparer(buffer, preparer, NoopMonitorFactory.INSTANCE);
            }
        } else {
            Monitor monitor = MonitorProvider.getFactory().createMonitor("Preprocessing " + buffer.size() + " asm lines", preparers.size());
            iterator = preparers.iterator();

            while(iterator.hasNext()) {
                LinePreparer preparer = (LinePreparer)iterator.next();
                this.runPreparer(buffer, preparer, NoopMonitorFactory.INSTANCE);
                monitor.addBytes(1);
            }

            monitor.finish();
        }

    }
}
