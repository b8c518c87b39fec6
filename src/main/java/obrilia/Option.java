/*
 * Holds one command-line option's names, flags and parsed value; OptionParser reads the names and
 * takesValue, calls processValue for each occurrence and then sets seen. getValue returns the
 * parsed value once seen, else the default, which stays null unless withDefault was called.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Base for command-line options; the set-methods return this typed as Object, so chained calls
 * need a cast, while the with-methods return it as the option type that the caller expects.
 */
public abstract class Option {
	/**
	 * Fixed by the subclass; tells the parser whether to consume a value.
	 */
	final boolean takesValue;
	String shortName;
	String longName;
	protected Object value;
	protected Object defaultValue;
	boolean required;
	/**
	 * Set by OptionParser only after processValue succeeds, so a rejected value leaves it false.
	 */
	boolean seen;

	protected Option(boolean takesValue) {
		this.takesValue = takesValue;
	}

	@SneakyThrows
	void processValue(@Nullable String value) {
		if (takesValue) {
			if (value == null) {
				throw new IllegalOptionValueException(this, "", "no value provided");
			}
			this.value = parse(value);
		} else {
			// Options without a value still parse, so flags can store a result such as true.
			this.value = parse(null);
		}
		if (this.value == null) {
			throw new RuntimeException("No value"); // should never happen
		}
	}
	
	protected abstract Object parse(@Nullable String value);

	public Object getValue() {
		if (required) assert seen;
		
		// A repeated option keeps only its last parsed value.
		return seen ? value : defaultValue;
	}

	public boolean isSet() {
		return seen;		
	}

	public Object setShortName(char shortName) {
		this.shortName = new String(new char[] { shortName });
		return this;
	}

	public <T extends Option> T withName(String longName) {
		this.longName = longName;
		// Unchecked cast: the type T inferred at the call site must match the actual option, or a
		// ClassCastException follows there.
		return (T) this;
	}

	public <T extends Option> T withNames(char shortName, String longName) {
		this.shortName = new String(new char[] { shortName });
		this.longName = longName;
		return (T) this;
	}
	
	public Object markRequired() {
		required = true;
		return this;
	}
	
	public <T extends Option> T withDefault(@Nonnull Object value) {
		// Null is rejected with a NullPointerException.
		defaultValue = Objects.requireNonNull(value);
		return (T) this;
	}

	/**
	 * Returns the names for the option.
	 */
	String describe() {
		// Example: short name v and long name verbose give "-v/--verbose".
		List descriptions = new ArrayList();
		if (this.shortName != null) {
			descriptions.add("-" + this.shortName);
		}
		if (this.longName != null) {
			descriptions.add("--" + this.longName);
		}
		assert !descriptions.isEmpty();
		return StringUtil2.join(descriptions, "/");
	}
}
