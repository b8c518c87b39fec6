/*
 * Holds the regions of one branch together with the subset of them that is entered from elsewhere.
 * The constructor asserts there is at least one region and that the subset lies within regions.
 * Equality and hashing use regions only, and isSimple means a single region with no extra entries.
 */
package obrilia;

import java.util.List;

/**
 * A branch of an if statement, given by its regions.
 */
public final class IfElseBranch {
    public final List regions;
    public final List regionsWithExtraIncoming;

    public IfElseBranch(final List regions, final List regionsWithExtraIncoming) {
        assert regions != null;
        assert regionsWithExtraIncoming != null;
        assert regions.size() >= 1;
        assert regions.containsAll(regionsWithExtraIncoming);
        this.regions = regions;
        this.regionsWithExtraIncoming = regionsWithExtraIncoming;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final IfElseBranch that = (IfElseBranch) o;

        return regions.equals(that.regions);
    }

    @Override
    public int hashCode() {
        return regions.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IfElseBranch{");
        sb.append("regions=").append(regions);
        sb.append(", regionsWithExtraIncoming=").append(regionsWithExtraIncoming);
        sb.append('}');
        return sb.toString();
    }

    public boolean isSimple() {
        return regions.size() == 1 && regionsWithExtraIncoming.isEmpty();
    }
}
