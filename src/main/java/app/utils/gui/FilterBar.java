/*
 * Builds a label, a search field and a close button in three grid columns, and passes each change
 * of the field's text to onFilter. The bar starts invisible and excluded from the parent's
 * GridLayout. show sets visibility and the exclude flag together, then re-lays out the parent, so
 * a hidden bar takes no space. Escape and the close button both call show(false, false), which
 * empties the field, and show assumes the layout data is still the GridData set in the
 * constructor.
 */
package app.utils.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A bar with a filter text field above a documents view; typing narrows the shown rows. Hidden
 * until shown, and excluded from the layout while hidden.
 */
public class FilterBar extends Composite {

	private final Text text;
	private final Consumer<String> onFilter;

	/**
	 * @param onFilter receives the filter text whenever it changes (empty when the bar is closed)
	 */
	public FilterBar(Composite parent, Consumer<String> onFilter) {
		super(parent, SWT.NONE);
		this.onFilter = onFilter;
		setLayout(new GridLayout(3, false));
		new Label(this, SWT.NONE).setText("Filter:");
		text = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setMessage("Text in field names or values");
		// Fires for typing and for setText from code alike, so setFilterText and the clearing in
		// show also reach onFilter.
		text.addModifyListener(e -> onFilter.accept(text.getText()));
		text.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC) {
				show(false, false);
			}
		});
		Button close = new Button(this, SWT.PUSH | SWT.FLAT);
		close.setText("\u2715");
		close.setToolTipText("Close filter");
		close.addListener(SWT.Selection, e -> show(false, false));
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.exclude = true;
		setLayoutData(data);
		setVisible(false);
	}

	/**
	 * Shows or hides the bar. Hiding clears the filter; showing with focus puts the cursor in the
	 * text field.
	 */
	public void show(boolean show, boolean focus) {
		((GridData) getLayoutData()).exclude = !show;
		setVisible(show);
		// setText("") already reports "" through the modify listener, so the consumer gets ""
		// twice and must accept repeats; hiding a bar whose field is empty notifies nothing.
		if (!show && !text.getText().isEmpty()) {
			text.setText("");
			onFilter.accept("");
		}
		// Without this re-layout the changed exclude flag would not free or claim the bar's row.
		getParent().layout(true, true);
		if (show && focus) {
			text.setFocus();
		}
	}

	public boolean isShowing() {
		return isVisible();
	}

	public String getFilterText() {
		return text.getText();
	}

	public void setFilterText(String filter) {
		text.setText(filter == null ? "" : filter);
	}
}
