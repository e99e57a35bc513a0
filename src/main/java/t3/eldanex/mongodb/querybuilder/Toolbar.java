/*
 * Builds a one-row flat tool bar with two items: a push button whose selection is handled by an
 * ApplyListener given this composite and the callbacks, and a check item that mirrors and sets the
 * session-wide flag for showing type labels and then asks the callbacks to lay the builder out
 * again.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The tool bar above the query builder: writes the builder's query into the query bar, and shows
 * or hides the type names on the value editors' type buttons.
 */
class Toolbar extends Composite {

    /**
     * Used by the type-names listener below; the same object is also handed to the ApplyListener.
     */
    final QueryBuilderCallbacks callbacks;
    private final ToolBar toolBar;

    Toolbar(Composite parent, QueryBuilderCallbacks callbacks) {
        super(parent, SWT.NONE);
        this.callbacks = callbacks;
        setLayout(GridLayoutBuilder.builder().numColumns(1).margins(5, 2).build());
        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

        ToolItem apply = new ToolItem(toolBar, SWT.PUSH);
        apply.setText("Apply to query bar");
        apply.setImage(IconRegistry.get(IconKey.Copy));
        apply.setToolTipText("Write the builder's filter, projection and sort into the query bar");
        apply.addSelectionListener(new ApplyListener(this, callbacks));

        ToolItem typeNames = new ToolItem(toolBar, SWT.CHECK);
        typeNames.setText("Show type names");
        typeNames.setToolTipText("Show the value type names next to the type icons");
        typeNames.setSelection(SessionState.showTypeLabels());
        typeNames.addListener(SWT.Selection, e -> {
            // The flag is stored before updateLayout is called, so the new layout already uses the
            // new setting.
            SessionState.setShowTypeLabels(typeNames.getSelection());
            callbacks.updateLayout();
        });
    }
}
