/*
 * Names a global location and lists the functions that read and write it. Names can repeat.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

class VariableAccess {
	final String name;
	final List<String> readers = new ArrayList<>();
	final List<String> writers = new ArrayList<>();

	VariableAccess(String name) {
		this.name = name;
	}
}
