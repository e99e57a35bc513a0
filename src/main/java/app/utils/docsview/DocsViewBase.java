/*
 * Abstract SWT composite that documents views extend. The constructor stores the view mode, the
 * editor page and the options, and subclasses implement handleAction for finished exports.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.ViewOptions;
import t3.utils.editor.TableEditorPage;
import t3.utils.export.ExportEvent;

/**
 * Base of a documents view shown inside an editor page: keeps its mode, the page it works for
 * (whose job runner runs its background work) and its options, and answers export events.
 */
public abstract class DocsViewBase extends Composite {

    protected final DocsViewMode mode;
    protected final TableEditorPage ancestor;
    protected final ViewOptions options;

    protected DocsViewBase(Composite parent, DocsViewMode mode, TableEditorPage ancestor, ViewOptions options,
                           int style) {
        super(parent, style);
        this.mode = mode;
        this.ancestor = ancestor;
        // A null options argument gets a fresh ViewOptions, so subclasses can read options without
        // a null check.
        this.options = options != null ? options : new ViewOptions();
    }

    /** Called when an export of the view's documents finished. */
    public abstract void handleAction(ExportEvent event);

    /** Adds the view's action button to the toolbar. */
    public ToolItem createToolItem(ToolBar parent) {
        // The item starts with no image, text or listener; the caller or an override supplies
        // them.
        return new ToolItem(parent, SWT.PUSH);
    }
}
