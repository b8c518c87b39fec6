/*
 * Holds the fields of a memory layout in a list that is created on the first add and set back to
 * null when the last entry is removed. An empty list and one that was never filled therefore look
 * the same to size, toString, equals and hashCode. Callers reach entries by index, and sort
 * reorders them in place.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FieldList {
    /**
     * Null while empty: add creates it, and removeAt sets it back to null once the last entry
     * goes.
     */
    private List items;

    public void add(StructField field) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(field);
    }

    public void addAll(FieldList other) {
        for (int i = 0; i < other.size(); i++) {
            add(other.get(i));
        }
    }

    /**
     * Expects at least index + 1 entries; while empty the backing list is null, so no index is
     * valid.
     */
    public StructField get(int index) {
        return (StructField) items.get(index);
    }

    public StructField last() {
        assert size() > 0;
        return get(size() - 1);
    }

    public int size() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public StructField removeAt(int index) {
        StructField removed = (StructField) items.remove(index);

        // Going back to null keeps equality with a fresh empty list: both then take the null
        // branch in equals and hash to 0.
        if (items.isEmpty()) {
            items = null;
        }

        return removed;
    }


    public void remove(StructField field) {
        if (items == null) {
            return;
        }
        // indexOf compares with StructField.equals, so the first field with the same offset and
        // type is removed, whatever its name.
        int index = items.indexOf(field);
        if (index != -1) {
            removeAt(index);
        }
    }

    @Override
    public String toString() {
        if (items == null) {
            return "[]";
        }
        return items.toString();
    }

    public void sort(Comparator comparator) {
        if (items == null) {
            return;
        }
        items.sort(comparator);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        FieldList other = (FieldList) o;

        if (other.items == null && items == null) {
            return true;
        }
        if (other.items != null && items != null && other.items.equals(items)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return items != null ? items.hashCode() : 0;
    }

}
