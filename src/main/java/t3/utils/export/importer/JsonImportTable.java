/*
 * Composite that wraps a JFace table of JSON import entries with five columns of equal weight:
 * source, target database, target collection, insertion mode and masking status. Database,
 * collection and insertion mode cells are editable in place, and a context menu sets the database,
 * the collection or the insertion mode on all selected rows at once. The menu is suppressed when
 * no rows are selected. Callers reach rows through refresh, selectWhere, getSelectedIndices and
 * selection listeners, and editAction and removeAction are kept in package-visible fields.
 */
package t3.utils.export.importer;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.pmw.tinylog.Logger;

import t3.utils.export.InsertionMode;
import app.utils.gui.EditActivationStrategy;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class JsonImportTable extends Composite {

    final TableViewer viewer;
    final Table table;
    final Runnable editAction;
    final Runnable removeAction;
    private final InputKeyListener insertionModeEditing;

    public JsonImportTable(Composite parent, List jsonSources, Runnable editAction, Runnable removeAction) {
        super(parent, SWT.NONE);
        // This grid layout is replaced by the TableColumnLayout set near the end of the
        // constructor.
        setLayout(GridLayoutBuilder.newSimpleBuilder().build());
        this.editAction = editAction;
        this.removeAction = removeAction;

        table = (Table) t3.utils.swt.WidgetFactory2.tableFactory.createTable(this);
        table.setLayoutData(GridDataBuilder.newFillBuilder().grab(true, true).build());

        viewer = new TableViewer(table);
        EditActivationStrategy eas = new EditActivationStrategy(viewer);
        // Attaches cell editing to the viewer, with activation decided by EditActivationStrategy.
        TableViewerEditor.create(viewer, eas, 40);

        TableColumn column;
        TableViewerColumn viewerColumn;
        // Column weights are put on this layout only after all five columns exist, and then it
        // becomes the composite's layout.
        TableColumnLayout tcl = new TableColumnLayout();

        column = new TableColumn(table, SWT.NONE);
        column.setText("JSON Source");
        viewerColumn = new TableViewerColumn(viewer, column);
        viewerColumn.setLabelProvider(new ClickableOwner());
        // Each of these calls targets the whole viewer, not just the column, so tooltip support is
        // enabled on the same viewer once per column.
        ColumnViewerToolTipSupport.enableFor(viewerColumn.getViewer());

        column = new TableColumn(table, SWT.NONE);
        column.setText("Target Database");
        viewerColumn = new TableViewerColumn(viewer, column);
        viewerColumn.setLabelProvider(new DatabaseColumnLabelProvider());
        viewerColumn.setEditingSupport(new DatabaseNameEditingSupport(this));
        ColumnViewerToolTipSupport.enableFor(viewerColumn.getViewer());

        column = new TableColumn(table, SWT.NONE);
        column.setText("Target Collection");
        viewerColumn = new TableViewerColumn(viewer, column);
        viewerColumn.setLabelProvider(new PanelCallbacks());
        viewerColumn.setEditingSupport(new DraftState(this));
        ColumnViewerToolTipSupport.enableFor(viewerColumn.getViewer());

        column = new TableColumn(table, SWT.NONE);
        column.setText("Insertion mode");
        viewerColumn = new TableViewerColumn(viewer, column);
        viewerColumn.setLabelProvider(new InsertionModeLabelProvider());
        // Kept in a field so the insertion mode submenu can reuse its applyInsertionMode.
        insertionModeEditing = new InputKeyListener(this);
        viewerColumn.setEditingSupport(insertionModeEditing);
        ColumnViewerToolTipSupport.enableFor(viewerColumn.getViewer());

        column = new TableColumn(table, SWT.NONE);
        column.setText("Data masking");
        viewerColumn = new TableViewerColumn(viewer, column);
        viewerColumn.setLabelProvider(new MaskingStatusLabelProvider());
        ColumnViewerToolTipSupport.enableFor(viewerColumn.getViewer());

        // All five columns get weight 4, so each takes a fifth of the width: 4 / (5 × 4) = 1/5.
        tcl.setColumnData(table.getColumn(0), new ColumnWeightData(4));
        tcl.setColumnData(table.getColumn(1), new ColumnWeightData(4));
        tcl.setColumnData(table.getColumn(2), new ColumnWeightData(4));
        tcl.setColumnData(table.getColumn(3), new ColumnWeightData(4));
        tcl.setColumnData(table.getColumn(4), new ColumnWeightData(4));
        // A TableColumnLayout has to be the layout of the table's direct parent, which this
        // composite is.
        setLayout(tcl);
        viewer.setContentProvider(new JsonImportContentProvider());
        // The viewer shows the caller's list, and later changes to it appear only after refresh().
        viewer.setInput(jsonSources);
        createTargetMenu();
        hookTableListeners();
        table.pack();
    }

    private void createTargetMenu() {
        Menu menu = new Menu(table);
        MenuItem item;

        // Style 0 gives a plain push item, the same as SWT.NONE.
        item = new MenuItem(menu, 0);
        item.setText("Set Target Database...");
        item.addSelectionListener(new TargetDatabaseListener(this));

        item = new MenuItem(menu, 0);
        item.setText("Set Target Collection...");
        item.addSelectionListener(new TargetCollectionListener(this));

        MenuItem modeItem = new MenuItem(menu, SWT.CASCADE);
        modeItem.setText("Set Insertion Mode...");

        Menu subMenu = new Menu(menu);
        // One submenu item per InsertionMode, labelled with its long description, the same text
        // InsertionModeSelectionListener matches against.
        for (InsertionMode mode : InsertionMode.values()) {
            item = new MenuItem(subMenu, SWT.NONE);
            item.setText(mode.toLongDescription());
            bindInsertionMode(item, mode);
            // OVERWRITE_EXISTING is the same mode JsonImportEntry.fromMap uses as its default.
            if (mode == InsertionMode.OVERWRITE_EXISTING) {
                item.setSelection(true);
            }
        }
        modeItem.setMenu(subMenu);

        table.setMenu(menu);
    }
    
    /**
     * The listener captures this item's mode and applies it to each selected row that holds a
     * JsonImportEntry; rows holding anything else are only logged.
     */
    private void bindInsertionMode(MenuItem item, InsertionMode mode) {
        item.addListener(SWT.Selection,
                (Event _e) -> {
                    TableItem[] selectedItems = table.getSelection();
                    for (TableItem selected : selectedItems) {
                        Object data = selected.getData();
                        if (!(data instanceof JsonImportEntry)) {
                            Logger.warn("data of selected TableItem is not an instance of JSONImportTableEntry\ndata: %s\tdata class: %s", data, data.getClass());
                        } else {
                            insertionModeEditing.applyInsertionMode(data, mode);
                        }
                    }
                });
    }
    
    private void hookTableListeners() {
        // No context menu when nothing is selected
        table.addListener(SWT.MenuDetect, e -> {
            if (table.getSelectionCount() == 0) {
                // Setting doit to false cancels the menu for this event.
                e.doit = false;
            }
        });
        table.addKeyListener(new TableKeyHandler(this));
    }

    public void refresh() {
        viewer.refresh();
    }

    /**
     * Replaces the selection with exactly the rows whose entry passes p; if no row passes, the
     * selection is cleared. Every row's data is cast to JsonImportEntry before the test.
     */
    public void selectWhere(Predicate p) {
        TableItem[] selected = Arrays.stream(table.getItems())
                                     .filter(i -> p.test((JsonImportEntry) i.getData()))
                                     .collect(Collectors.toList()).toArray(new TableItem[0]);
        table.setSelection(selected);
    }

    /**
     * Returns the selected row indices as a List<Integer> view over the array SWT reports.
     */
    public List getSelectedIndices() {
        return Ints.asList(table.getSelectionIndices());
    }

    public void addSelectionChangedListener(ISelectionChangedListener selectionChangedListener) {
        viewer.addSelectionChangedListener(selectionChangedListener);
    }
}
