package obrilia;

import java.util.ArrayList;
import java.util.List;

public class SpanPadding {
	private SpanPadding() { }

	/**
	 * Makes the tokens exactly maxLen characters long, in place. It cuts at the first token that
	 * does not fully fit, adds a one-character marker, then pads with spaces. For example, maxLen
	 * 10 with "abcd" and "efghij" gives "abcd", "efg", ".", and 2 spaces.
	 */
	public static void padTo(List<TextSpan> tokens, int maxLen) {
		int len = 0;
		for (TextSpan token : tokens) {
			len += token.getText().length();
		}
		if (len > maxLen) {
			List<TextSpan> tokens2 = new ArrayList<>();
			int availLen = maxLen;
			for (TextSpan token : tokens) {
				int tLen = token.getText().length();
				// The comparison is strict, so a token that exactly fills the remaining space is
				// also cut.
				if (tLen < availLen) {
					tokens2.add(token);
					availLen -= tLen;
				} else {
					if (tLen >= 3 && availLen >= 3) {
						SpanBuilder builder0 = new SpanBuilder(token);
						builder0.setText(token.getText().substring(0, availLen - 3));
						tokens2.add(builder0.build());
					}
					tokens2.add(new TextSpan(".", TextStyles.PLAIN_RED_ON_BLUE));
					break;
				}
			}
			tokens.clear();
			tokens.addAll(tokens2);

			len = 0;
			for (TextSpan token : tokens) {
				len += token.getText().length();
			}
		}
		// Text still longer than maxLen after the cut is rejected, and the message includes the
		// joined text.
		if (len > maxLen) {
			StringBuilder builder = new StringBuilder();
			for (TextSpan span : tokens) {
				builder.append(span.getText());
			}
			throw new IllegalArgumentException(String.format("char=%d start=%d text='%s' %s\n",
			                len, maxLen, builder, tokens));
		}
		int padSpaces = maxLen - len;
		assert padSpaces >= 0;
		if (padSpaces > 0) {
			tokens.add(new TextSpan(StringUtil2.repeat(" ", padSpaces), TextStyles.PLAIN_BLACK));
		}
	}
}
