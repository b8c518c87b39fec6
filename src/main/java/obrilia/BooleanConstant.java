/*
 * Holds a fixed true or false value as a leaf expression.
 */
package obrilia;

/**
 * Boolean const like 'true' or 'false'
 */
public final class BooleanConstant extends BoolAtom
{
    private final boolean value;

    public BooleanConstant(boolean value)
    {
        this.value = value;
        checkComplexity();
    }

    public boolean getValue()
    {
        return value;
    }

    @Override
    public String getAltDefaultSize()
    {
        // Renders the value as 1 or 0 in text.
        return value ? "1" : "0";
    }

    @Override
    protected boolean matchesSame(AtomicExpr o)
    {
        BooleanConstant oo = (BooleanConstant) o;
        return value == oo.value;
    }

    @Override
    public int hashCode()
    {
        // Adds 1 for true so the two values hash differently, consistent with matchesSame
        // comparing only the value.
        return getClass().hashCode() + (value ? 1 : 0);
    }

    @Override
    protected Expression2 copyShallow()
    {
        return new BooleanConstant(value);
    }
}
