package obrilia;

/**
 * A string literal: a C string read from the data, or a name passed as text to an intrinsic.
 * It prints quoted.
 */
public final class Label extends AtomicExpr {
	private final String source;

	public Label(String source) {
		this.source = source;
		checkComplexity();
	}

	public String getSource() {
		return source;
	}

	@Override
	public String getAltDefaultSize() {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : source.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c < ' ') {
				sb.append(String.format("\\x%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return source.equals(((Label) other).source);
	}

	@Override
	public int hashCode() {
		return source.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new Label(source);
	}
}
