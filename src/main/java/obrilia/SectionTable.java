/*
 * Looks sections up by address. The constructor indexes each section's range in a RangeIndex, with
 * the Section attached as data. Lookups take the candidate from the index and then require the
 * whole requested span to fit inside it.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SectionTable {
    /**
     * The list passed to the constructor, which getSections returns as is; the index is built from
     * it only once.
     */
    private final List<Section> sections;
    private final RangeIndex index;

    public SectionTable(List<Section> sections) {
        this.sections = sections;
        List<Range> sectionRanges = new ArrayList();
        Iterator sectionIterator = sections.iterator();

        while(sectionIterator.hasNext()) {
            Section section = (Section)sectionIterator.next();
            sectionRanges.add(new Range(section.getStart().address, section.getSize(), section));
        }

        this.index = new RangeIndex(sectionRanges);
    }

    public Section findSection(CodeAddress address, int length) {
        return this.findSectionFor(address.address, length);
    }

    public Section findSectionAt(long address) {
        return this.findSectionFor(address, 0);
    }

    public Section findSectionFor(long address, int length) {
        Range range = this.index.find(address);
        if (range != null) {
            Section section = (Section)range.data;
            // Example: for a section ending at 200, a 4-byte lookup at 198 finds the section but
            // returns null.
            return section.contains(address, length) ? section : null;
        } else {
            return null;
        }
    }

    /**
     * Returns {position in the sections list, offset from the section start} for the first section
     * holding the byte at address, found by linear scan. Returns null for negative or unmapped
     * addresses.
     */
    public int[] locate(CodeAddress address) {
        long addr = address.address;
        if (addr < 0L) {
            return null;
        } else {
            for(int i = 0; i < this.sections.size(); ++i) {
                Section section = (Section)this.sections.get(i);
                if (section.contains(addr, 1)) {
                    return new int[]{i, Math.toIntExact(addr - section.getStart().address)};
                }
            }

            return null;
        }
    }

    public List<Section> getSections() {
        return this.sections;
    }

    public List<Range> getTextRanges() {
        List<Range> result = new ArrayList();
        Iterator sectionIterator = this.sections.iterator();

        while(sectionIterator.hasNext()) {
            Section section = (Section)sectionIterator.next();
            if (section.isText()) {
                result.add(section.toRange());
            }
        }

        return result;
    }
}
