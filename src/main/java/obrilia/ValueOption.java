/*
 * Base for options that always require a value after their name.
 */
package obrilia;

abstract class ValueOption extends Option {
	protected ValueOption() {
		super(true);
	}
}
