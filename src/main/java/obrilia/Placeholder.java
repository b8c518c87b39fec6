/*
 * Package-private class with an empty constructor and no other members.
 */
package obrilia;

class Placeholder {
	Placeholder() {
	}
}
