/*
 * Option that parses its value as a decimal int.
 */
package obrilia;

import lombok.SneakyThrows;

public final class IntOption extends ValueOption {
	@SneakyThrows
	protected Integer parseValue(String strValue) {
		try {
			return Integer.valueOf(strValue);
		} catch (NumberFormatException e) {
			// Input such as "12a" or "0x10" ends up here.
			throw new IllegalOptionValueException(this, strValue, "not a number", e);
		}
	}
	
	@Override
	protected Object parse(String value) {
		return parseValue(value);
	}
}
