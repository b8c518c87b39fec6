package obrilia;

import java.util.ArrayList;
import java.util.List;

public class RangeMerger {

    /**
     * Merges consecutive ranges where one ends right before the next starts.
     * The list must not be empty.
     */
    public static List mergeAdjacent(List ranges) {

        List output = new ArrayList();

        Range current = new Range((Range) ranges.get(0));
        for (int i = 1; i < ranges.size(); i++) {
            Range next = (Range) ranges.get(i);

            // Overlapping ranges are not joined here, only those that touch exactly.
            if (current.getLimit() == next.getStart()) {
                current = new Range(current.getStart(), current.getCount() + next.getCount());
            } else {
                output.add(current);
                current = new Range(next);
            }

        }
        output.add(current);
        return output;
    }
}
