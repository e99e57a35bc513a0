/*
 * Builds the closing entry of a query group: a toolbar whose push item adds an empty condition row
 * and whose drop-down item adds a nested subgroup, a hint label, and a text drop target. Dropped
 * text is turned back into an object by DragDataStore and passed to onDrop. onDrop either adds an
 * equality row for each dropped field node or asks the group to move a dragged builder entry to
 * this position. The entry adds nothing to the query: it reports an empty query, no path, always
 * empty, always included and never invalid.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.ColumnType;
import app.utils.DragDataStore;
import app.utils.document.FieldNode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The last entry of every query builder group: buttons that add a row or a subgroup, and a drop
 * zone. Fields dropped on it become new rows; rows or groups dropped on it move to the end of the
 * group.
 */
class ContextEntry extends ConfigTreeView {

    private final QueryGroup group;
    private final ToolBar toolBar;
    private final Label hint;

    ContextEntry(Composite parent, QueryGroup group) {
        super(parent, SWT.NONE, group);
        this.group = group;
        // Two columns: the toolbar on the left at its natural size, and the hint label taking the
        // remaining width.
        setLayout(GridLayoutBuilder.builder().numColumns(2).equalWidth(false).margins(0, 0).spacing(5, 0).build());

        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(GridDataBuilder.builder().align(SWT.LEFT, SWT.CENTER).build());
        ToolItem addField = new ToolItem(toolBar, SWT.PUSH);
        addField.setImage(IconRegistry.get(IconKey.Add));
        addField.setText("Add condition");
        addField.setToolTipText("Add a new condition row to this group");
        addField.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                group.addEmptyRow();
            }
        });

        ToolItem addGroup = new ToolItem(toolBar, SWT.DROP_DOWN);
        addGroup.setImage(IconRegistry.get(IconKey.FieldAdd));
        addGroup.setText("Add group");
        addGroup.setToolTipText("Add a nested group of conditions");
        // The menu is parented on the shell rather than on this composite, so it isn't disposed
        // with the entry; the dispose listener on the next line releases it together with the
        // entry.
        Menu groupMenu = new Menu(getShell(), SWT.POP_UP);
        addDisposeListener(e -> groupMenu.dispose());
        // One menu item per CollectionInfo value, each adding a subgroup with that value.
        for (CollectionInfo glue : CollectionInfo.values()) {
            MenuItem item = new MenuItem(groupMenu, SWT.PUSH);
            item.setText(glue.toString());
            item.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    group.addSubgroup(glue);
                }
            });
        }
        addGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // For a DROP_DOWN tool item SWT reports ARROW when the arrow part is clicked. The
                // menu is then placed just below the item, converted to display coordinates
                // because pop-up menus are positioned on the screen. A click on the item body adds
                // an AND subgroup at once.
                if (e.detail == SWT.ARROW) {
                    Rectangle r = addGroup.getBounds();
                    Point p = toolBar.toDisplay(r.x, r.y + r.height);
                    groupMenu.setLocation(p.x, p.y);
                    groupMenu.setVisible(true);
                } else {
                    group.addSubgroup(CollectionInfo.AND);
                }
            }
        });

        hint = new Label(this, SWT.NONE);
        hint.setText("Drag and drop fields here");
        hint.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // Only text transfer is accepted; the dragged payload is a string that DragDataStore turns
        // back into the dragged object.
        DropTarget target = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void drop(DropTargetEvent event) {
                // A drop without string data is ignored.
                if (!(event.data instanceof String)) {
                    return;
                }
                Object data = DragDataStore.deserialize((String) event.data);
                onDrop(data);
            }
        });
        applyTheme();
    }

    /**
     * Fields become rows (one per field, unsupported types are refused with a message); a dragged
     * entry of the builder moves to the end of this group.
     */
    void onDrop(Object data) {
        // Each FieldNode in a dropped list gets its own equality row, in list order. Other items
        // are skipped. Every unsupported field shows its own warning, so dropping three
        // unsupported fields shows three dialogs.
        if (data instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof FieldNode node) {
                    if (AbstractValueInput.isSupportedType(node.getFieldType())) {
                        group.addEqualityRow(node);
                    } else {
                        showUnsupportedTypeMessage(getShell());
                    }
                }
            }
        } else if (data instanceof ConfigTreeView item) {
            // This entry is made the hover item just before dropItem, tying the move to this
            // position, the group's last entry.
            group.setHoverItem(this);
            group.dropItem(item);
        }
    }

    /**
     * Tells the user that fields of the dropped type can't be used in a query builder condition.
     */
    static void showUnsupportedTypeMessage(Shell shell) {
        MessageDialogs.showWarning(shell, "Unsupported Field Type",
                "Fields of this type can't be used in the Visual Query Builder.");
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // The null checks let applyTheme run before toolBar and hint are assigned.
        if (toolBar != null && !toolBar.isDisposed()) {
            toolBar.setBackground(getBackground());
        }
        if (hint != null && !hint.isDisposed()) {
            hint.setBackground(getBackground());
        }
    }

    @Override
    public String toQuery() {
        // An empty string, so the entry adds no condition to the group's query.
        return "";
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    /** The Add entry always counts as included; groups skip it when they add up inclusion. */
    @Override
    public ColumnType getInclusion() {
        return ColumnType.TRUE;
    }

    /** The Add entry holds no condition to include or exclude. */
    @Override
    public void setIncluded(boolean included) {
        // The argument is ignored; the entry stays enabled.
        setEnabled(true);
    }

    @Override
    protected boolean isInvalid() {
        return false;
    }
}
