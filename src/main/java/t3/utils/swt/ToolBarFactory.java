/*
 * Each constant keeps fixed SWT style bits and passes them to a new ToolBar under the given
 * parent.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The toolbars of dialogs and panels: the default flat toolbar with texts right of the images, and
 * the enterprise toolbar with texts below the images.
 */
public enum ToolBarFactory {
    /**
     * DEFAULT and DEFAULT_TOOLBAR carry the same bits, so they build identical toolbars.
     */
    DEFAULT(SWT.FLAT | SWT.RIGHT | SWT.WRAP),
    DEFAULT_TOOLBAR(SWT.FLAT | SWT.RIGHT | SWT.WRAP),
    ENTERPRISE_TOOLBAR(SWT.FLAT | SWT.WRAP);

    private final int style;

    ToolBarFactory(int style) {
        this.style = style;
    }

    public ToolBar create(Composite parent) {
        return new ToolBar(parent, style);
    }
}
