/*
 * Buffers assembly lines so that LinePreparers see enough context before the lines go on to the
 * sink. Lines accumulate until the buffer holds maxBuffer entries; then every preparer runs over
 * the whole buffer and most of it is emitted. Each emitted line goes first to the call emitter's
 * processTask and then to the sink. A null line ends the input: the preparers run once more,
 * everything left is emitted, and null is passed to the sink before the program data is flushed.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class LineBuffer implements Consumer<AsmLine> {
    private static final int maxBuffer = 1000;
    private final ProgramData state;
    private final AbstractCallEmitter asmLines;
    private final List<LinePreparer> preparers;
    private final Consumer<AsmLine> sink;
    private final List<AsmLine> buffer = new ArrayList();

    public LineBuffer(ProgramData state, AbstractCallEmitter asmLines, List<LinePreparer> preparers, Consumer<AsmLine> sink) {
        this.state = state;
        this.asmLines = asmLines;
        this.preparers = preparers;
        this.sink = sink;
    }

    public void process(AsmLine line) {
        if (line == null) {
            this.flush();
            //remove the remaining lines
            while(this.buffer.size() > 0) {
                this.emit(this.buffer.remove(0));
            }

            this.sink.accept(null);
            this.state.flushIfDirty();
        } else {
            this.buffer.add(line);
            if (this.buffer.size() > LinePreparer.maxLookahead) {
                if (this.buffer.size() >= maxBuffer) {
                    this.runPreparers();

                    while(true) {
                        int start = this.findTopLevelIndex(0);
                        int end = this.findTopLevelIndex(start + 1);
                        int nextSize = this.buffer.size() - end - 2;
                        if (start == -1 || end == -1 || nextSize <= LinePreparer.maxLookahead) {
                            break;
                        }

                        for(int i = 0; i < end; ++i) {
                            this.emit(this.buffer.remove(0));
                        }
                    }
                }
            }
        }
    }

    private int findTopLevelIndex(int from) {
        for(int i = from; i < this.buffer.size(); ++i) {
            if (((AsmLine)this.buffer.get(i)).getAddress().isPlain()) {
                return i;
            }
        }

        return -1;
    }

    private void flush() {
        this.runPreparers();
    }

    private void runPreparers() {
        Iterator preparerIterator = this.preparers.iterator();

        while(preparerIterator.hasNext()) {
            LinePreparer preparer = (LinePreparer)preparerIterator.next();
            preparer.apply(this.buffer, this.asmLines, NoopMonitorFactory.INSTANCE);
        }

    }

    private void emit(AsmLine line) {
        this.asmLines.processTask(line);
        this.sink.accept(line);
    }

    @Override
    public void accept(AsmLine line) {
        this.process(line);
    }
}
