package obrilia;

/**
 * One region of a loop chain together with its break and continue edges.
 */
public class LoopItem {
    /**
     * The region of the chain this item stands for.
     */
    public final int mainRegion;
    /**
     * Whether there is a need in a break.
     */
    public final boolean hasBreak;
    /**
     * The region to which a break leads. Applies only if hasBreak == true && breakRegion != -1
     */
    public final int breakRegion;
    /**
     * Whether there is a need in a continue.
     */
    public final boolean hasContinue;
    /**
     * The region to which a continue leads. Applies only if hasContinue == true && continueRegion != -1
     */
    public final int continueRegion;

    /**
     * The loop this item belongs to.
     */
    final GeneralLoop owner;

    /**
     * A break or continue target of -1 with the flag set means the loop's own exit or entry
     * region.
     */
    public LoopItem(final GeneralLoop owner, final int mainRegion, final boolean hasBreak, final int breakRegion, final boolean hasContinue,
                    final int continueRegion) {
        this.owner = owner;
        this.mainRegion = mainRegion;
        this.hasBreak = hasBreak;
        this.breakRegion = breakRegion;
        this.hasContinue = hasContinue;
        this.continueRegion = continueRegion;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoopItem{");
        sb.append("mainRegion=").append(mainRegion);
        sb.append(", hasBreak=").append(hasBreak);
        sb.append(", breakRegion=").append(breakRegion);
        sb.append(", hasContinue=").append(hasContinue);
        sb.append(", continueRegion=").append(continueRegion);
        sb.append('}');
        return sb.toString();
    }
}
