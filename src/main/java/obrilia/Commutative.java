package obrilia;

/**
 * Marks a node as being commutative
 * i.e f(a,b) = f(b,a)
 */
public interface Commutative
{
}
