package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/** Writes help text into styled documents */
final class QG {
	/** Utility class */
	private QG() {
	}

	/**
	 * Appends each row to the end of the document. A row is {text}, {text, style name} or {icon}. The
	 * style names are "regular", "bold", "regular_und", "bold_und" (underlined) and "small"; a style
	 * missing from the document is added to it first.
	 */
	static void write(final StyledDocument doc, final Object[][] rows) {
		try {
			for (int i = 0; i < rows.length; i++) {
				final Object[] row = rows[i];
				if (row[0] instanceof Icon) {
					// An unnamed style is made for each icon, so it is never found by name or
					// reused.
					final Style iconStyle = doc.addStyle(null, null);
					StyleConstants.setIcon(iconStyle, (Icon) row[0]);
					// The icon takes the place of this one character.
					doc.insertString(doc.getLength(), " ", iconStyle);
				} else {
					// A row of one element uses "regular".
					final String name = row.length > 1 ? (String) row[1] : "regular";
					doc.insertString(doc.getLength(), (String) row[0], style(doc, name));
				}
			}
		} catch (BadLocationException e) {
			// Text is only ever inserted at the end, which is always a valid location.
		}
	}

	private static Style style(final StyledDocument doc, final String name) {
		Style style = doc.getStyle(name);
		if (style == null) {
			style = doc.addStyle(name, doc.getStyle(StyleContext.DEFAULT_STYLE));
			// The attributes follow from the name: "bold_und" is bold and underlined, and any
			// other name gets neither.
			StyleConstants.setBold(style, name.startsWith("bold"));
			StyleConstants.setUnderline(style, name.endsWith("_und"));
			if ("small".equals(name))
				StyleConstants.setFontSize(style, StyleConstants.getFontSize(style) - 2);
		}
		return style;
	}
}
