/*
 * Places a small composite over each visible tree row with a TreeEditor: a checkbox and a label
 * for target nodes, a label alone for group nodes. The editors are kept in a list so clear can
 * dispose them all. refreshItems rebuilds every row from scratch, refreshExpansion does the same
 * after a row is expanded or collapsed, and syncSelection only updates the checkboxes that already
 * exist. The checked state always comes from checkedPredicate, and callbacks report refreshes, key
 * presses and row clicks back to the popup.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The rows of the context picker: each target row gets a checkbox (attached or not) followed by its label, each
 * group row its label; the row widgets follow expansion and selection.
 */
final class MenuState {
    final Tree tree;
    final Predicate<FilterTarget> checkedPredicate;
    final TreeCallbacks callbacks;
    /**
     * Holds one editor for each row widget built; only clear empties it.
     */
    private final List<TreeEditor> editors = new ArrayList<>();

    MenuState(Tree tree, Predicate<FilterTarget> checkedPredicate, TreeCallbacks callbacks) {
        this.tree = tree;
        this.checkedPredicate = checkedPredicate;
        this.callbacks = callbacks;
    }

    /** Drops every row widget. */
    void clear() {
        for (TreeEditor editor : editors) {
            // The row composite is disposed only if it still exists; the editor is disposed either
            // way.
            if (editor.getEditor() != null && !editor.getEditor().isDisposed()) {
                editor.getEditor().dispose();
            }
            editor.dispose();
        }
        editors.clear();
    }

    /** Builds the row widgets of every visible row. */
    void refreshItems() {
        if (tree.isDisposed()) {
            return;
        }
        // Old widgets go first; otherwise each refresh would leave the previous row widgets in
        // place alongside the new ones.
        clear();
        addRows(tree.getItems());
    }

    /** Rows appeared or disappeared by expanding or collapsing: rebuilds the row widgets. */
    void refreshExpansion() {
        refreshItems();
        callbacks.onRefresh().run();
    }

    /** Re-reads every checkbox from the predicate and repaints the selection. */
    void syncSelection() {
        if (tree.isDisposed()) {
            return;
        }
        for (TreeEditor editor : editors) {
            TreeItem item = editor.getItem();
            // Skips rows whose item is gone, and group rows, which have no checkbox.
            if (item == null || item.isDisposed() || !(item.getData() instanceof ContextNode node) || !node.hasTarget()) {
                continue;
            }
            for (org.eclipse.swt.widgets.Control c : ((Composite) editor.getEditor()).getChildren()) {
                if (c instanceof Button box) {
                    box.setSelection(checkedPredicate.test(node.key()));
                }
            }
        }
        callbacks.onRefresh().run();
    }

    private void addRows(TreeItem[] items) {
        for (TreeItem item : items) {
            if (item.getData() instanceof ContextNode node) {
                addRow(item, node);
            }
            // Only the children of expanded items are visited, so collapsed subtrees get no
            // widgets until refreshExpansion runs.
            if (item.getExpanded()) {
                addRows(item.getItems());
            }
        }
    }

    private void addRow(TreeItem item, ContextNode node) {
        Composite row = new Composite(tree, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 2;
        row.setLayout(layout);
        row.setBackground(tree.getBackground());
        if (node.hasTarget()) {
            Button box = new Button(row, SWT.CHECK);
            box.setSelection(checkedPredicate.test(node.key()));
            box.setBackground(row.getBackground());
            box.addSelectionListener(new TreeCheckListener(this, item, node, box));
            box.addKeyListener(org.eclipse.swt.events.KeyListener.keyPressedAdapter(callbacks.onKey()::accept));
        }
        Label label = new Label(row, SWT.NONE);
        label.setText(node.label());
        label.setBackground(row.getBackground());
        label.addListener(SWT.MouseDown, e -> callbacks.onItemSelected().accept(item));
        if (node.hasTarget()) {
            // A null tooltip clears it when the target has no connection name.
            label.setToolTipText(node.key().connectionName() == null ? null : "Connection: " + node.key().connectionName());
        }
        // The row is stored in the item's data under a separate key, which leaves the ContextNode
        // in the default data slot that addRows and syncSelection read.
        item.setData(SelectionState.CHECKBOX_KEY, row);
        TreeEditor editor = new TreeEditor(tree);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        // The editor is at least as tall as the row's preferred height, so the checkbox is not
        // clipped.
        editor.minimumHeight = row.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        editor.setEditor(row, item, 0);
        editors.add(editor);
    }
}
