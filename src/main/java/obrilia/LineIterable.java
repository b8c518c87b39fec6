/*
 * Wraps one LineIterator; iterator() returns that same instance each time, so the lines can be
 * walked only once.
 */
package obrilia;

import java.util.Iterator;

import javax.annotation.Nonnull;

final class LineIterable implements Iterable<SourceLine> {
    final Iterator iterator;

    LineIterable(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    @Nonnull
    public Iterator<SourceLine> iterator() {
        return this.iterator;
    }
}
