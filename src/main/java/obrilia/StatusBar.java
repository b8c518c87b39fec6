/*
 * Shows the latest LogEvent from the bus in a plain-font label, colored by severity; the label
 * shows placeholder text until the first event arrives.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class StatusBar {
	private final static Log LOG = Log.get(StatusBar.class);

	private final JLabel label;

	public StatusBar(EventBus eventBus) {
		label = new JLabel("foobar");
		Font plain = label.getFont().deriveFont(Font.PLAIN);
		label.setFont(plain);
		label.setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 10));
		eventBus.register(this);
	}

	@Subscribe
	public void showEvent(LogEvent e) {
		// The text is tag, severity and message in that order, separated as "tag: SEVERITY
		// message".
		label.setText(String.format("%s: %s %s", e.getTag(), e.getSeverity(), e.getMessage()));
		label.setForeground(colorFor(e.getSeverity()));
	}

	/**
	 * INFO is black, WARNING orange and ERROR red; any other severity throws after the text has
	 * already been updated.
	 */
	private Color colorFor(Severity severity) {
		switch (severity) {
			case INFO: return Color.BLACK;
			case WARNING: return new Color(220, 111, 0);
			case ERROR: return Color.RED;
			default:
				throw new RuntimeException();
		}
	}

	public Component getComponent() {
		return label;
	}
}
