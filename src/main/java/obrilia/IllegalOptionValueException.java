/*
 * Checked exception for a rejected option value; its message names the value, the option and the
 * reason.
 */
package obrilia;

public final class IllegalOptionValueException extends OptionException {
    /**
     * Example: value abc for an option named n and count gives "Illegal value 'abc' for option
     * -n/--count: not a number".
     */
    private static String buildMessage(Option option, String value, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("Illegal value '");
        sb.append(value);
        sb.append("' for option ");
        sb.append(option.describe());
        sb.append(": ");
        sb.append(message);
        return sb.toString();
    }

    IllegalOptionValueException(Option option, String value, String message) {
        super(buildMessage(option, value, message));
    }

    IllegalOptionValueException(Option option, String value, String message, Throwable cause) {
        super(buildMessage(option, value, message), cause);
    }
}
