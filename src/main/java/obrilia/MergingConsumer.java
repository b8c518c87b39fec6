/*
 * Merges a sorted copy of a collection into a stream of items passed to accept: before forwarding
 * each non-null item it forwards every buffered element the comparator ranks strictly below it.
 * Null acts as an end marker that flushes the rest of the buffer and is then forwarded itself.
 * E.g. buffer [2,5]: accept(3) emits 2, 3; accept(null) emits 5, null.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class MergingConsumer implements Consumer {

    private final Consumer downstream;
    private final List buffer;
    private final Comparator comparator;

    public MergingConsumer(Consumer downstream, Collection c, Comparator comparator) {

        this.downstream = downstream;
        buffer = new ArrayList(c);
        this.comparator = comparator;
        buffer.sort(comparator);
    }

    public void accept(Object o) {

        if(o != null) {
            while (buffer.size() > 0) {
                Object next = buffer.get(0);
                if (comparator.compare(o, next) > 0) {
                    next = buffer.remove(0);
                    downstream.accept(next);
                } else break;
            }
        }
        else {
            while (buffer.size() > 0) {
                Object next = buffer.remove(0);
                downstream.accept(next);
            }
        }
        downstream.accept(o);
    }
}
