package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * A function whose array size is known (info file "known:func_name,arraytype,factor,..."): the
 * result or parameter index that holds the array, and the factors of its size, each a parameter
 * number or a constant.
 */
public final class ValueCollector extends ProgramEntry {

	private final String function;
	private final int index;
	private final List<Integer> parameterFactors = new ArrayList<>();
	private final List<Long> constantFactors = new ArrayList<>();

	public ValueCollector(String comment, String function, int index) {
		super(comment);
		this.function = function;
		this.index = index;
	}

	public void addInt(int parameter) {
		parameterFactors.add(parameter);
	}

	public void addLong(long factor) {
		constantFactors.add(factor);
	}
}
