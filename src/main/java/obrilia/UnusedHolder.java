/*
 * An empty class with no fields, methods or behavior.
 */
package obrilia;

class UnusedHolder {
}
