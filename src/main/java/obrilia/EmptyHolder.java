/*
 * Declares a class with no members of its own.
 */
package obrilia;

class EmptyHolder {
}
