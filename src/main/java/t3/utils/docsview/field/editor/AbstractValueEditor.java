/*
 * Base composite for value editors: it keeps the connection info given at construction in
 * editorContext, declares value and text access, and supplies empty focus-loss and deferred-run
 * hooks that subclasses may override.
 */
package t3.utils.docsview.field.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.field.EditorValue;
import app.utils.ConnectionInfo;

public abstract class AbstractValueEditor extends Composite {

    protected ConnectionInfo editorContext;

    public AbstractValueEditor(Composite composite, ConnectionInfo info) {
        super(composite, SWT.NONE);
        editorContext = info;
    }

    public abstract EditorValue getValue();

    public abstract void setValue(Object o);

    public abstract Text getText();

    public void setKeepValueOnFocusLost(boolean keepValue) {
    }

    public void executeDeferred(Runnable runnable) {
    }

    public void focusIfAlive() {
        if (!isDisposed()) setFocus();
    }

}
