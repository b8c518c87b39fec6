/*
 * Names variable i by three base-25 digits: a to y for 0 to 24, then capital-lowercase pairs
 * starting at Ba for 25, then four letters led by z; the assertions admit only indices below
 * 25*25*25.
 */
package obrilia;

public class VariableNames {

	private VariableNames() {
	}

	public static String name(int i) {

		int d3 = i % 25;
		int d2 = (i / 25) % 25;
		int d1 = i / (25 * 25);

		assert d1 >= 0 && d1 < 25;
		assert d2 >= 0 && d2 < 25;
		assert d3 >= 0 && d3 < 25;

		char[] chars;

		if (d1 == 0 && d2 == 0) {
			chars = new char[] { (char) ('a' + d3) };

		} else if (d1 == 0) {
			chars = new char[] { (char) ('A' + d2), (char) ('a' + d3) };

		} else {
			chars = new char[] { 'z', (char) ('a' + d1 - 1), (char) ('a' + d2),
					(char) ('a' + d3) };
		}

		return new String(chars);
	}
}
