/*
 * Reads a BufferedReader one line ahead, so hasNext is known before next is called, and closes the
 * reader as soon as readLine reports the end.
 */
package obrilia;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class LineIterator implements Iterator<SourceLine> {
    private SourceLine current;
    /**
     * Character offset where the next line starts; each line counts its untrimmed length plus one
     * for the line break.
     */
    private int offset;
    final BufferedReader reader;

    LineIterator(BufferedReader reader) {
        this.reader = reader;
        this.current = null;
        this.offset = 0;
        this.advance();
    }

    private void advance() {
        String line;
        try {
            line = this.reader.readLine();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read line", e);
        }

        if (line == null) {
            this.current = null;
            FileUtils.close((Closeable) this.reader);
        } else {
            // Example: "mov  " at offset 10 gives a length of 6 and a next offset of 16, even
            // though the stored text is passed through StringUtil2.trimTrailing.
            int lineLength = line.length() + 1;
            line = StringUtil2.trimTrailing(line);
            this.current = new SourceLine(this.offset, lineLength, line);
            this.offset += lineLength;
        }

    }

    @Override
    public boolean hasNext() {
        return this.current != null;
    }

    public SourceLine consumeLine() {
        if (this.current == null) {
            throw new NoSuchElementException();
        } else {
            SourceLine result = this.current;
            this.advance();
            return result;
        }
    }

    @Override
    public SourceLine next() {
        return consumeLine();
    }
}
