/*
 * Wraps a radio button and its wrapped description in a composite of their own. Because each
 * option has its own parent, SWT does not group the radio buttons. That is why the onSelect action
 * has to deselect the other options, through setSelected on each of them.
 */
package t3.utils.gui.dialogs.prefs;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * An option of the network preferences shown as a radio button with a description below it;
 * selecting it runs the given action (which deselects the other options).
 */
public class ProxyOptionButton {

    private final Button button;
    private final Label description;
    private final String title;

    public ProxyOptionButton(Composite parent, String title, String descriptionText, Runnable onSelect) {
        this.title = title;
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        button = new Button(composite, SWT.RADIO);
        button.setText(title);
        button.addListener(SWT.Selection, e -> {
            // SWT also sends Selection to a radio button when it loses its selection, so the
            // action runs only for the option being chosen.
            if (button.getSelection()) {
                onSelect.run();
            }
        });
        description = new Label(composite, SWT.WRAP);
        description.setText(descriptionText);
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // Indented 20 pixels and given a 300-pixel preferred width to wrap at.
        data.horizontalIndent = 20;
        data.widthHint = 300;
        description.setLayoutData(data);
    }

    public boolean isSelected() {
        // Treats a disposed button as unselected instead of throwing.
        return !button.isDisposed() && button.getSelection();
    }

    public void setSelected(boolean selected) {
        if (!button.isDisposed()) {
            button.setSelection(selected);
        }
    }

    public boolean isDisposed() {
        return button.isDisposed();
    }

    /** The option's title and its button, as a searchable entry of the page. */
    public Pair<String, Object> getPair() {
        // Title and description joined with a space form the search text, which points at the
        // button.
        return new Pair<>(title + " " + description.getText(), button);
    }
}
