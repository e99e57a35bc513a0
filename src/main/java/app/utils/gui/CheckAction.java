/*
 * A JFace check-box action that also serves as a SelectableItem, identified by its key and
 * labelled with its action text.
 */
package app.utils.gui;

import org.eclipse.jface.action.Action;

/**
 * A check box action known by a key; it is offered only while available.
 */
public class CheckAction extends Action implements SelectableItem {

    protected final String key;

    public CheckAction(String key, String label, String tooltip, boolean enabled) {
        super(label, AS_CHECK_BOX);
        this.key = key;
        setToolTipText(tooltip);
        setEnabled(enabled);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return getText();
    }

    /** Whether the action is offered at all; subclasses narrow this. */
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        // Both the stored enabled state and isAvailable must be true. A subclass whose isAvailable
        // returns false disables the action whatever setEnabled was given.
        return super.isEnabled() && isAvailable();
    }
}
