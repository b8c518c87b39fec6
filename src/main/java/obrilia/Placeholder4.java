/*
 * Declares an empty package-private class with no members.
 */
package obrilia;

class Placeholder4
{
}
