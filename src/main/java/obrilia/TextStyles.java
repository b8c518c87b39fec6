/*
 * Constant text and line styles for listings. The first group defines SpanStyle values from two
 * colors and two flags, then ColorPair line highlights, then role names that alias them. The class
 * cannot be instantiated, and every member is a shared static constant.
 */
package obrilia;

import java.awt.Color;

public class TextStyles {
	public static final SpanStyle PLAIN_BLACK = new SpanStyle(Color.BLACK, null, false, false);
	public static final SpanStyle PLAIN_GREEN = new SpanStyle(Color.GREEN, null, false, false);
	public static final SpanStyle BOLD_BLACK = new SpanStyle(Color.BLACK, null, true, false);
	public static final SpanStyle UNDERLINED_BLACK = new SpanStyle(Color.BLACK, null, false, true);
	public static final SpanStyle UNDERLINED_BLACK_ON_RED = new SpanStyle(Color.BLACK, Color.RED, false, true);
	public static final SpanStyle PLAIN_GRAY = new SpanStyle(Color.GRAY, null, false, false);
	
	/**
	 * These hold the same values as PLAIN_BLACK but are separate instances, so code that compares
	 * by reference can tell NORMAL and ASCII apart from PLAIN; PLAIN_GRAY_ALT does the same for
	 * MARKED.
	 */
	public static final SpanStyle PLAIN_BLACK_ALT = new SpanStyle(Color.BLACK, null, false, false);
	public static final SpanStyle PLAIN_BLACK_ALT2 = new SpanStyle(Color.BLACK, null, false, false);
	/**
	 * SpanPadding uses this style for the cut marker.
	 */
	public static final SpanStyle PLAIN_RED_ON_BLUE = new SpanStyle(Color.RED, Color.BLUE, false, false);
	public static final SpanStyle PLAIN_GRAY_ALT = new SpanStyle(Color.GRAY, null, false, false);
	
	public static final SpanStyle PLAIN_BLACK_ON_PINK = new SpanStyle(Color.BLACK, new Color(230, 138, 138), false, false);
	public static final SpanStyle PLAIN_BLACK_ON_YELLOW = new SpanStyle(Color.BLACK, new Color(230, 230, 138), false, false);
	public static final SpanStyle PLAIN_BLACK_ON_GREEN = new SpanStyle(Color.BLACK, new Color(138, 230, 138), false, false);
	/**
	 * Line highlights; BLUE_STRIPE also passes white as a second color, while the others pass only
	 * one.
	 */
	public static final ColorPair PINK_STRIPE = new ColorPair(new Color(240, 105, 105));
	public static final ColorPair BLUE_STRIPE = new ColorPair(new Color(82, 109, 165), Color.white);
	public static final ColorPair YELLOW_STRIPE = new ColorPair(new Color(255, 255, 0));
	public static final ColorPair LAVENDER_STRIPE = new ColorPair(new Color(138, 138, 230));

	/**
	 * The names the listings use for the styles above.
	 */
	public static final SpanStyle PLAIN = PLAIN_BLACK;
	public static final SpanStyle NORMAL = PLAIN_BLACK_ALT;
	public static final SpanStyle ASCII = PLAIN_BLACK_ALT2;
	public static final SpanStyle LABEL = BOLD_BLACK;
	public static final SpanStyle COMMENT = PLAIN_GREEN;
	public static final SpanStyle ADDRESS = PLAIN_GRAY;
	public static final SpanStyle MARKED = PLAIN_GRAY_ALT;
	public static final SpanStyle LINK = PLAIN_RED_ON_BLUE;
	public static final SpanStyle HEX = UNDERLINED_BLACK;
	public static final SpanStyle HEX_HIGHLIGHTED = UNDERLINED_BLACK_ON_RED;
	/**
	 * Severity roles use black text on light tints: green for INFO, yellow for WARNING and pink
	 * for ERROR.
	 */
	public static final SpanStyle INFO = PLAIN_BLACK_ON_GREEN;
	public static final SpanStyle WARNING = PLAIN_BLACK_ON_YELLOW;
	public static final SpanStyle ERROR = PLAIN_BLACK_ON_PINK;
	/**
	 * The selected line uses the blue stripe, occurrences yellow, the selected occurrence pink and
	 * extra lines lavender.
	 */
	public static final ColorPair SELECTED_LINE = BLUE_STRIPE;
	public static final ColorPair OCCURRENCE = YELLOW_STRIPE;
	public static final ColorPair SELECTED_OCCURRENCE = PINK_STRIPE;
	public static final ColorPair EXTRA_LINE = LAVENDER_STRIPE;

	private TextStyles() { }
}
