/*
 * Option that keeps its value exactly as given, without checks.
 */
package obrilia;

public final class StringOption extends ValueOption {
	protected String parseValue(String strValue) {
		return strValue;
	}
	
	@Override
	protected Object parse(String value) {
		return parseValue(value);
	}

	@Override
	public String getValue() {
		return (String) super.getValue();
	}
}
