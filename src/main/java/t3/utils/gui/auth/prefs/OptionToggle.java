/*
 * Wraps an SWT check box and an optional Consumer that receives the box's state. A
 * SelectionForwarder is registered on the box, and setSelected calls applyToggle directly, so
 * states set on load also reach the listener. The page-aware constructor also registers the box
 * with the page's search.
 */
package t3.utils.gui.auth.prefs;

import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.preferences.BasePage;

/**
 * A check box of a preference page whose changes are handed to a listener (e.g. to enable the
 * options that depend on it).
 */
public class OptionToggle {

    final Button toggleButton;
    /**
     * May be null, in which case applyToggle does nothing.
     */
    private final Consumer<Boolean> onToggle;

    public OptionToggle(Composite parent, String text, Consumer<Boolean> onToggle) {
        this.onToggle = onToggle;
        toggleButton = new Button(parent, SWT.CHECK);
        toggleButton.setText(text);
        toggleButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                parent.getLayout() instanceof org.eclipse.swt.layout.GridLayout g ? g.numColumns : 1, 1));
        toggleButton.addSelectionListener(new SelectionForwarder(this));
    }

    /** A toggle without a listener whose text the page's search finds. */
    public OptionToggle(BasePage page, Composite parent, String text) {
        this(parent, text, null);
        page.addSearchable(() -> new Pair<>(text, toggleButton));
    }

    /** Called with the new state whenever the user toggles the box. */
    void applyToggle(boolean selected) {
        if (onToggle != null) {
            onToggle.accept(selected);
        }
    }

    public Button getButton() {
        return toggleButton;
    }

    public String getText() {
        return toggleButton.getText();
    }

    public boolean isSelected() {
        // A disposed box reads as unselected instead of throwing.
        return !toggleButton.isDisposed() && toggleButton.getSelection();
    }

    /** Sets the state as loaded from the settings and tells the listener. */
    public void setSelected(boolean selected) {
        if (!toggleButton.isDisposed()) {
            toggleButton.setSelection(selected);
            applyToggle(selected);
        }
    }

    public void setEnabled(boolean enabled) {
        if (!toggleButton.isDisposed()) {
            toggleButton.setEnabled(enabled);
        }
    }
}
