/*
 * Builds one toolbar for a query tab with three push items, plus an "Open Query Manager" item on
 * bookmark tabs only. The role, text and icon of each item depend on the TabKind. Each item is
 * wired to its callback through a separate listener class that receives this toolbar. The enable
 * setters let the owning tab switch items on or off, and they skip any item that has already been
 * disposed.
 */
package t3.utils.bookmarks;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.QueryTypeLabels;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

public class QueryTabToolbar {

    private final TabKind tab;
    private final QueryTabType queryType;
    private final ToolItem saveItem;
    private final ToolItem setDefaultItem;
    private final ToolItem deleteItem;
    /**
     * Not final because it is created only for BOOKMARK tabs and stays null otherwise;
     * configureItems touches it only in its BOOKMARK branch.
     */
    private ToolItem openManagerItem;
    private final QueryTypeLabels queryTypeLabel;

    public QueryTabToolbar(final Composite parent,
                           final TabKind tab,
                           final QueryTabType queryType,
                           final Consumer onSave,
                           final Consumer onSetDefault,
                           final Consumer onDelete,
                           final Consumer onOpenManager) {
        this.tab = tab;
        this.queryType = queryType;
        // This label fills the item texts. For example, the history save item reads "Save as "
        // followed by the label.
        this.queryTypeLabel = QueryTabType.getQueryType(queryType);

        final ToolBar tabToolBar = WidgetFactory2.INSTANCE.createToolBar(parent);
        tabToolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        saveItem = new ToolItem(tabToolBar, SWT.PUSH);
        setDefaultItem = new ToolItem(tabToolBar, SWT.PUSH);
        deleteItem = new ToolItem(tabToolBar, SWT.PUSH);

        if (tab.equals(TabKind.BOOKMARK)) {
            openManagerItem = new ToolItem(tabToolBar, SWT.PUSH);
        }

        configureItems(onSave, onSetDefault, onDelete, onOpenManager);
    }

    private void configureItems(final Consumer onSave,
                                final Consumer onSetDefault,
                                final Consumer onDelete,
                                final Consumer onOpenManager) {
        // On history tabs the save item bookmarks the entry and the delete item clears the whole
        // history. On bookmark tabs they edit the entry and remove the selection.
        if (TabKind.HISTORY.equals(tab)) {
            saveItem.setImage(IconRegistry.getIcon(IconKey.Bookmark));
            saveItem.setText(String.format("Save as %s", queryTypeLabel));

            deleteItem.setText("Clear history");
        } else {
            saveItem.setImage(IconRegistry.getIcon(IconKey.Edit));
            saveItem.setText(String.format("Edit %s", queryTypeLabel));

            deleteItem.setText("Remove selected");
        }
        saveItem.addSelectionListener(new CallbackSelectionListener(this, onSave));

        if (TabKind.BOOKMARK.equals(tab)) {
            setDefaultItem.setImage(IconRegistry.getIcon(IconKey.SetDefault));
            setDefaultItem.setText(String.format("Set default %s", queryTypeLabel));

            deleteItem.setImage(IconRegistry.getIcon(IconKey.Delete));

            openManagerItem.setText("Open Query Manager");
            openManagerItem.setImage(IconRegistry.getIcon(IconKey.OpenQueryManager));
            openManagerItem.addSelectionListener(new ConsumerSelectionAdapter(this, onOpenManager));
        } else {
            setDefaultItem.setImage(IconRegistry.getIcon(IconKey.Delete));
            setDefaultItem.setText("Remove selected");

            deleteItem.setImage(IconRegistry.getIcon(IconKey.Broom));
        }
        setDefaultItem.addSelectionListener(new SecondaryCallbackListener(this, onSetDefault));

        // The set-default item survives only on the COLLECTION_TAB bookmark tab. Its listener is
        // attached before disposal, and the later enable calls must therefore tolerate a disposed
        // item.
        if (TabKind.BOOKMARK.equals(tab) && !QueryTabType.COLLECTION_TAB.equals(queryType)) {
            setDefaultItem.dispose();
        }
        deleteItem.addSelectionListener(new TertiaryCallbackListener(this, onDelete));
    }

    /**
     * The disposed check lets callers toggle items after the toolbar or a single item has been
     * disposed without touching a dead widget.
     */
    public void setSaveEnabled(final boolean enabled) {
        if (!SwtUtils.isDisposed(saveItem)) {
            saveItem.setEnabled(enabled);
        }
    }

    /**
     * This is where the disposed check matters most, since setDefaultItem is disposed at
     * construction on most bookmark tabs.
     */
    public void setSecondaryEnabled(final boolean enabled) {
        if (!SwtUtils.isDisposed(setDefaultItem)) {
            setDefaultItem.setEnabled(enabled);
        }
    }

    public void setDeleteEnabled(final boolean enabled) {
        if (!SwtUtils.isDisposed(deleteItem)) {
            deleteItem.setEnabled(enabled);
        }
    }
}
