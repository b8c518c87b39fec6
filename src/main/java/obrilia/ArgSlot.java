/*
 * Holds an allocated argument's expression and its slot count.
 */
package obrilia;

public class ArgSlot
{
    public final Expression2 value;
    public final int size;

    public ArgSlot(Expression2 value, int size)
    {
        this.value = value;
        this.size = size;
    }
}
