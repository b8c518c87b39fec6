/*
 * Empty class with no members or behavior.
 */
package obrilia;

class NoOpHolder {}
