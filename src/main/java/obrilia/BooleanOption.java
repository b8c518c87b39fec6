/*
 * Flag option that takes no value and defaults to false.
 */
package obrilia;

public final class BooleanOption extends Option {
	public BooleanOption() {
		super(false);
		withDefault(false);
	}
	
	protected Boolean parseValue(String value) {
		// Any appearance means true; the argument is ignored.
		return Boolean.TRUE;
	}
	
	@Override
	protected Object parse(String value) {
		return parseValue(value);
	}

	@Override
	public Boolean getValue() {
		return (Boolean) super.getValue();
	}

}
