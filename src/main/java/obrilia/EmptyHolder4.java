/*
 * Declares a package-private class with no declared members.
 */
package obrilia;

class EmptyHolder4 {
}
