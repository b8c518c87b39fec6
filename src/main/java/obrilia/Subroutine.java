/*
 * Holds one function's lines and what ProfileGraph found in them. buildCallEdges fills callees and
 * callers, and createSubroutine fills the other lists.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class Subroutine {
	final CodeAddress entry;
	final List<AsmLine> instructions;
	/**
	 * ProfileGraph passes the number of call lines here, not the total line count.
	 */
	final int lineCount;
	final FunctionType function;
	final List<String> libCalls;
	final List<String> callees = new ArrayList<>(); // Calls
	final List<String> callers = new ArrayList<>(); // Called by
	List<String> strings;
	List<String> globalsRead;
	List<String> globalsWritten;
	boolean shared;

	Subroutine(CodeAddress entry, List<AsmLine> instructions, int lineCount, FunctionType function, List<String> libCalls) {
		this.entry = entry;
		this.instructions = instructions;
		this.lineCount = lineCount;
		this.function = function;
		this.libCalls = libCalls;
	}

	public String getName() {
		return function.getName();
	}
}
