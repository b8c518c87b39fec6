/*
 * Registers typed options and parses a command-line array against them. Each add method creates an
 * option and keeps it in registration order; parse indexes them by "-" and "--" names, consumes
 * leading option arguments, checks required ones and stores the rest for getRemainingArgs. Errors
 * surface as OptionException, including value errors thrown by the options themselves.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class OptionParser {
	/**
	 * Null until parse completes.
	 */
	private String[] remainingArgs;
	private final List options = new ArrayList();

	public BooleanOption addBooleanOption() {
		BooleanOption result = new BooleanOption();
		options.add(result);
		return result;
	}
	
	public StringOption addStringOption() {
		StringOption result = new StringOption();
		options.add(result);
		return result;
	}
	
	public IntOption addIntOption() {
		IntOption result = new IntOption();
		options.add(result);
		return result;
	}
	
	public FileOption addFileOption() {
		FileOption result = new FileOption();
		options.add(result);
		return result;
	}

	public String[] getRemainingArgs() {
		return remainingArgs;
	}
	
	/**
	 * Options must come before positional arguments: the first non-dash argument or "--" ends
	 * option parsing.
	 */
	public void parse(String[] args) throws OptionException {
		// build a data structure that maps option names to Option objects
		Map optionsByName = indexOptions();

		// process all options present on the command line
		List remaining = new ArrayList();
		int argPos = 0;
		for (; argPos < args.length; argPos++) {
			// Example: {"-v", "--out=a.txt", "x"} sets -v, gives --out the value a.txt, and stops
			// at x, leaving {"x"}.
			String optionName = args[argPos];
			// A lone "-" counts as an option name and fails as unknown.
			if (!optionName.startsWith("-")) {
				break; // this is not an option
			}
			if ("--".equals(optionName)) {
				// The marker itself is skipped so it is not left among the remaining args.
				argPos++;
				break; // we reached end-of-options marker
			}

			String optionValue = null; // set here only if option format is --foo=bar
			// Only long names split on '='; "-o=x" or combined flags like "-ab" are looked up
			// whole and fail as unknown.
			if (optionName.startsWith("--")) {
				int equalsSignPos = optionName.indexOf('=');
				if (equalsSignPos != -1) {
					optionValue = optionName.substring(equalsSignPos + 1);
					optionName = optionName.substring(0, equalsSignPos);
				}
			}
			
			Option option = (Option) optionsByName.get(optionName);
			if (option == null) {
				throw new OptionException("unknown option '" + optionName + "'");
			}

			if (option.takesValue) {
				if (optionValue == null) {
					// The next argument is taken as the value even if it starts with '-', e.g. "-n
					// -5".
					argPos++;
					if (argPos >= args.length) {
						throw new OptionException("missing value for option '" + optionName + "'");
					}
					optionValue = args[argPos];
				}
				option.processValue(optionValue);
			} else {
				// For a flag given as --flag=x, the x is dropped.
				option.processValue(null); // ignore optionValue
			}
			// Repeating an option reparses it and the later value wins.
			option.seen = true;
		}

		// check for missing required options
		for (Iterator optionsIt = options.iterator(); optionsIt.hasNext();) {
			// Checked after the loop, so the order of options on the command line does not matter.
			Option option = (Option) optionsIt.next();
			if (option.required && !option.seen) {
				throw new OptionException("required option " + option.describe() + " missing");
			}
		}

		// process non-option parameters
		for (; argPos < args.length; argPos++) {
			remaining.add(args[argPos]);
		}
		remainingArgs = (String[]) remaining.toArray(new String[remaining.size()]);
	}

	private Map indexOptions() {
		Map optionsByName = new HashMap();
		for (Iterator optionsIt = options.iterator(); optionsIt.hasNext();) {
			Option option = (Option) optionsIt.next();

			// Each name key maps to one option; put replaces on a clash, which the assertions
			// catch when enabled.
			assert option.shortName != null || option.longName != null;
			if (option.shortName != null) {
				Object prev = optionsByName.put("-" + option.shortName, option);
				assert prev == null;
			}
			if (option.longName != null) {
				Object prev = optionsByName.put("--" + option.longName, option);
				assert prev == null;
			}
		}
		return optionsByName;
	}
}
