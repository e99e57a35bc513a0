/*
 * An SWT composite base for value editors that must expose their FieldNode. It provides default
 * recolouring from the parent, relayout, focus and validity, which subclasses may override;
 * isInvalid answers false unless overridden.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldNode;

/**
 * Base of the query builder's value editors: a composite holding one typed value that can be
 * refreshed, recoloured and focused.
 */
public abstract class BaseComposite extends Composite {

    protected BaseComposite(Composite parent, int style) {
        super(parent, style);
    }

    /** The edited value with its type. */
    public abstract FieldNode getValueHolder();

    /** Takes the colours of the surrounding row. */
    void updateColors() {
        setBackground(getParent().getBackground());
    }

    /** Shows the held value again. */
    void refresh() {
        layout(true, true);
    }

    /**
     * Lays out the editor again after its value changed, so e.g. a wider type label fits.
     */
    public void refreshDisplay() {
        // Disposed editors are skipped, since calling layout on a disposed widget throws an
        // SWTException.
        if (!isDisposed()) {
            layout(true, true);
            // The parent is laid out too, because a change in this composite's size reaches its
            // siblings only through the parent's layout.
            getParent().layout(true, true);
        }
    }

    /** Puts the keyboard focus into the editor. */
    void focusEditor() {
        setFocus();
    }

    /** True when the typed value can't be read as a value of its type. */
    public boolean isInvalid() {
        return false;
    }
}
