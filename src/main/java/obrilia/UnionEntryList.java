/*
 * Keeps union entries in a list that is created on the first add. Until then it holds null,
 * reports size 0, prints [] and hashes to 0. There is no removal, and sort reorders entries in
 * place.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class UnionEntryList {
    private List items;

    public void add(UnionEntry entry) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(entry);
    }

    public UnionEntry get(int index) {
        return (UnionEntry) items.get(index);
    }

    public int size() {
        if (items == null) {
            return 0;
        }
        return items.size();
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

        UnionEntryList other = (UnionEntryList) o;

        // Two lists that never had entries are equal; otherwise the backing lists compare element
        // by element, in order.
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
