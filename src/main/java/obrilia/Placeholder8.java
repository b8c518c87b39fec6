/*
 * Package-private empty class with no members and no behaviour.
 */
package obrilia;

class Placeholder8 {}
