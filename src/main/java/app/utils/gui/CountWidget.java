/*
 * Shows a single Link. Its clickable part first asks for a document count; once setCount has been
 * called, the link shows the number and offers counting again. Clicking runs the given callback in
 * both states.
 */
package app.utils.gui;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * The status bar's document count: a "Count Documents" link that starts a count, and the count
 * once it is known.
 */
public class CountWidget extends Composite {

	private final Link link;

	/**
	 * @param onCount runs when the user asks for the count
	 */
	public CountWidget(Composite parent, int style, Runnable onCount) {
		super(parent, style);
		setLayout(new org.eclipse.swt.layout.FillLayout());
		link = new Link(this, SWT.NONE);
		link.addListener(SWT.Selection, e -> onCount.run());
		clear();
	}

	/** Shows the count; the link counts again. */
	public void setCount(long count) {
		// Formats with US digit grouping: 12345 gives "12,345 documents", 1 gives "1 document" and
		// 0 gives "0 documents".
		link.setText(NumberFormat.getNumberInstance(Locale.US).format(count) + (count == 1 ? " document" : " documents")
				+ " <a>(count again)</a>");
		// The widget is laid out again because the width of the text changes.
		layout(true);
	}

	/** Forgets the count and offers counting. */
	public void clear() {
		link.setText("<a>Count Documents</a>");
		layout(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		link.setEnabled(enabled);
	}
}
