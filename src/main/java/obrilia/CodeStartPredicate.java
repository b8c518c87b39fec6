/*
 * Accepts a code address when findSection(address, 0) finds a section and that section is text;
 * addresses in no section are rejected.
 */
package obrilia;

import java.util.function.Predicate;

public class CodeStartPredicate implements Predicate {
    private final SectionTable lookup;

    public CodeStartPredicate(SectionTable lookup) {
        this.lookup = lookup;
    }

    public boolean isCodeStart(CodeAddress address) {
        Section s = lookup.findSection(address, 0);
        return s != null && s.isText();
    }

    @Override
    public boolean test(Object o) {
        return isCodeStart((CodeAddress) o);
    }
}
