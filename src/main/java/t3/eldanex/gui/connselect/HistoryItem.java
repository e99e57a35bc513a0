/*
 * Edits the units of a script task on a ScriptJob of its own, keeping the rows list parallel to
 * that job's unit list, with row indexes and unit numbers counted from 1. Table selection drives
 * the script page: showScriptOfSelection points editedRow at the first selected row, and each edit
 * of the script text is written straight into that row's unit. The toolbar and table listeners
 * add, re-target, redirect or remove units and refresh the viewer afterwards. setJob must be
 * called before Run, saving or title updates do anything, because these copy the edited units into
 * the task it sets.
 */
package t3.eldanex.gui.connselect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.connselect.labels.UnitIndexLabelProvider;
import t3.eldanex.gui.connselect.labels.UnitNameLabelProvider;
import t3.eldanex.gui.connselect.labels.UnitStyledLabelProvider;
import t3.eldanex.gui.connselect.model.ScriptJob;
import t3.eldanex.gui.connselect.model.ScriptUnit;
import t3.eldanex.gui.connselect.model.UnitEntry;
import t3.eldanex.gui.connselect.model.UnitTarget;
import t3.utils.export.sources.ConnectionSource;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabContainer;
import task.model.IntelliShellScriptJob;

/**
 * The editor of an IntelliShell script task: its units, each running a script on a connection or
 * database and writing the shell's output to a file. Page 0 lists the units (add, edit the
 * connection of, remove); page 1 edits the script of the selected unit (a new unit takes the
 * script of the one selected before). Run stores the units in the task and runs it.
 */
public class HistoryItem extends DocumentTab implements app.utils.TaskEditor {

    private final ClosableTab tab;
    private final ScriptJob scriptJob;
    /**
     * Null until setJob is called; runTask and updateTitle do nothing while it is null.
     */
    private IntelliShellScriptJob job;
    private final CTabFolder pages;
    /** The table of units; its input is the list of UnitEntry rows. */
    final TableViewer viewer;
    private final StyledText scriptText;
    private final Label scriptLabel;
    /**
     * One row per unit, in the same order as scriptJob.getUnits(); addUnit and removeSelectedUnits
     * change both lists together and keep each row index equal to its unit number.
     */
    private final List<UnitEntry> rows = new ArrayList<>();
    /**
     * The row whose unit receives the script text on every modification, or null when no unit is
     * selected.
     */
    private UnitEntry editedRow;
    /**
     * Built by setJob and null before it, so getTaskSupport returns null until then.
     */
    private t3.tasks.editor.TaskEditorSupport support;

    /** A task editor for the task's own units, on the connection of its first unit. */
    public static HistoryItem create(TabContainer container, ClosableTab tab, UUID connectionId, IntelliShellScriptJob source) {
        // Passes the container as the parent widget and works on the ScriptJob returned by copy();
        // runTask and the save factory later write the edited unit list back into the task with
        // setUnits.
        return new HistoryItem(container, tab, source.getScriptJob().copy());
    }

    /** A task editor working on the given copy of the task's units. */
    public static HistoryItem create(TabContainer container, ClosableTab tab, ScriptJob scriptJob, IntelliShellScriptJob source) {
        return new HistoryItem(container, tab, scriptJob);
    }

    private HistoryItem(Composite parent, ClosableTab tab, ScriptJob scriptJob) {
        super(parent, SWT.NONE);
        this.tab = tab;
        this.scriptJob = scriptJob;
        setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).spacing(0, 2).build());

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        ToolItem add = new ToolItem(toolBar, SWT.PUSH);
        add.setText("Add unit");
        add.setImage(IconRegistry.get(IconKey.Add));
        add.setToolTipText("Add a unit running the script on another connection or database");
        add.addListener(SWT.Selection, e -> addUnit());
        ToolItem target = new ToolItem(toolBar, SWT.PUSH);
        target.setText("Output file...");
        target.setToolTipText("Choose the file the selected units write to");
        target.addListener(SWT.Selection, e -> chooseTargetFile());
        ToolItem run = new ToolItem(toolBar, SWT.PUSH);
        run.setText("Run");
        run.setImage(IconRegistry.get(IconKey.Run));
        run.setToolTipText("Run the script on every unit");
        run.addListener(SWT.Selection, e -> runTask());

        pages = new CTabFolder(this, SWT.BORDER | SWT.TOP);
        pages.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        CTabItem unitsPage = new CTabItem(pages, SWT.NONE);
        unitsPage.setText("Units");
        // Several units can be selected at once; the connection dialog, the output file and remove
        // act on all of them, while the script page shows only the first.
        viewer = new TableViewer(pages, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        viewer.setContentProvider(new ConnectionTreeContentProvider(this));
        TableViewerColumn index = new TableViewerColumn(viewer, SWT.NONE);
        index.getColumn().setText("#");
        index.getColumn().setWidth(40);
        index.setLabelProvider(new UnitIndexLabelProvider());
        TableViewerColumn source = new TableViewerColumn(viewer, SWT.NONE);
        source.getColumn().setText("Connection");
        source.getColumn().setWidth(280);
        source.setLabelProvider(new DelegatingStyledCellLabelProvider(new UnitStyledLabelProvider()));
        TableViewerColumn output = new TableViewerColumn(viewer, SWT.NONE);
        output.getColumn().setText("Output");
        output.getColumn().setWidth(360);
        output.setLabelProvider(new UnitNameLabelProvider());
        Menu menu = new Menu(viewer.getTable());
        menu.addMenuListener(new UnitContextMenuListener(this, menu));
        viewer.getTable().setMenu(menu);
        // Double-clicking a row opens the connection dialog for the selected units.
        viewer.addDoubleClickListener(e -> editSelectedUnits());
        // Every selection change reloads the script text and editedRow, keeping the script page in
        // step with the table.
        viewer.addSelectionChangedListener(e -> showScriptOfSelection());
        unitsPage.setControl(viewer.getTable());

        CTabItem scriptPage = new CTabItem(pages, SWT.NONE);
        scriptPage.setText("Script");
        Composite scriptArea = new Composite(pages, SWT.NONE);
        scriptArea.setLayout(GridLayoutBuilder.builder().numColumns(1).margins(4, 4).build());
        scriptLabel = new Label(scriptArea, SWT.NONE);
        scriptLabel.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        scriptText = new StyledText(scriptArea, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        scriptText.setFont(JFaceResources.getTextFont());
        scriptText.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // Writes through on every keystroke, so a unit's script always matches the text last
        // edited for it and there is no separate apply step.
        scriptText.addModifyListener(e -> {
            if (editedRow != null) {
                editedRow.getUnit().setScript(scriptText.getText());
            }
        });
        scriptPage.setControl(scriptArea);

        // Numbers the rows from 1 in list order; the cast throws ClassCastException if the job
        // holds anything other than ScriptUnit objects.
        int i = 1;
        for (Object unit : scriptJob.getUnits()) {
            rows.add(new UnitEntry(i++, (ScriptUnit) unit));
        }
        viewer.setInput(rows);
        pages.setSelection(0);
        // Selecting the first row fires the selection listener, which loads that unit's script;
        // with no units, the explicit showScriptOfSelection call below still disables the script
        // text.
        if (!rows.isEmpty()) {
            viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(rows.get(0)));
        }
        showScriptOfSelection();
    }

    /** The task the editor belongs to; Run runs it. */
    public void setJob(IntelliShellScriptJob job) {
        this.job = job;
        // True only when the registry holds this very instance (compared with ==), not merely a
        // task with the same id; otherwise the task is handed to the support with a null id and
        // name.
        boolean saved = t3.tasks.TaskRegistry.getInstance().find(job.getId(), null) == job;
        // Save task stores the edited units in the task; Save task as stores them in a new task.
        support = new t3.tasks.editor.TaskEditorSupportBuilder<>().taskId(saved ? job.getId() : null)
                .taskName(saved ? job.getName() : null).feature(job.getTaskType()).shell(getShell())
                .taskFactory((String name, Boolean isNew) -> {
                    // Every save first gives the task a fresh list holding the editor's units, so
                    // units the editor adds or removes later do not change the task's list.
                    job.getScriptJob().setUnits(new ArrayList<>(scriptJob.getUnits()));
                    // Returns a new IntelliShellScriptJob built from a copy only when isNew is
                    // true and the task is registered; with isNew false, or for an unregistered
                    // task, this same job object is returned and saved.
                    return isNew && saved ? new IntelliShellScriptJob(name, job.getScriptJob().copy()) : job;
                })
                .onSaved(task -> updateTitle()).onRun(this::runTask).build();
    }

    /** File &gt; Load task, Save task and Save task as. */
    @Override
    public t3.tasks.editor.TaskEditorSupport getTaskSupport() {
        return support;
    }

    /**
     * The tab that loads queries and scripts for this editor: the editor itself, which edits the
     * scripts of its units in place.
     */
    public DocumentTab getInnerTab() {
        return this;
    }

    public ScriptJob getScriptJob() {
        return scriptJob;
    }

    /** Shows page 0 (units) or 1 (script). */
    public void selectPage(int page) {
        // Indexes outside the existing pages are ignored; there are two, Units at 0 and Script at
        // 1.
        if (page >= 0 && page < pages.getItemCount()) {
            pages.setSelection(page);
        }
    }

    /**
     * Keeps only the UnitEntry elements of the viewer selection, in the order the selection lists
     * them; empty when nothing is selected.
     */
    private List<UnitEntry> selectedRows() {
        List<UnitEntry> selected = new ArrayList<>();
        for (Object o : ((IStructuredSelection) viewer.getSelection()).toList()) {
            if (o instanceof UnitEntry row) {
                selected.add(row);
            }
        }
        return selected;
    }

    private void showScriptOfSelection() {
        List<UnitEntry> selected = selectedRows();
        // Cleared before any setText below, because setText fires the modify listener, which would
        // otherwise write the loaded text into the previously edited unit.
        editedRow = null;
        if (selected.isEmpty()) {
            scriptLabel.setText("Select a unit to edit its script");
            scriptText.setText("");
            scriptText.setEnabled(false);
            return;
        }
        // With several rows selected, only the first one is edited.
        UnitEntry row = selected.get(0);
        scriptLabel.setText("Script of unit " + row.getIndex() + ": " + row.getSourceDescription());
        scriptText.setEnabled(true);
        // A unit with a null script shows as empty text; the null stays in the unit until the text
        // is modified.
        scriptText.setText(row.getUnit().getScript() == null ? "" : row.getUnit().getScript());
        editedRow = row;
    }

    /** Adds a unit on the connection or database chosen in the dialog. */
    private void addUnit() {
        // Opened with no preselected connection; cancelling, or closing without a choice, leaves
        // the units unchanged.
        ConnectionSelectionDialog dialog = new ConnectionSelectionDialog(getShell(), null);
        if (dialog.open() != Window.OK || dialog.getSelectedConnection() == null) {
            return;
        }
        ConnectionSource source = dialog.getSelectedConnection();
        ScriptUnit unit = ScriptUnit.create(null, source);
        List<UnitEntry> selected = selectedRows();
        // The new unit starts with the first selected unit's script, otherwise with the text in
        // the editor, otherwise empty, so one script can be copied to many connections.
        unit.setScript(!selected.isEmpty() ? selected.get(0).getUnit().getScript()
                : editedRow != null ? scriptText.getText() : "");
        // Numbered one past the current count: with three rows, the new unit and its row both get
        // 4.
        unit.setUnitNumber(rows.size() + 1);
        // Set once the unit exists, because the default target is named after the unit's id.
        unit.setTarget(UnitTarget.createDefault(unit));
        // Added to the job and to the rows at the same position, keeping both lists parallel.
        scriptJob.getUnits().add(unit);
        UnitEntry row = new UnitEntry(rows.size() + 1, unit);
        rows.add(row);
        viewer.refresh();
        // Selecting the new row triggers showScriptOfSelection, which makes it the edited unit.
        viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(row));
        updateTitle();
    }

    /** Lets the user choose another connection or database for the selected units. */
    void editSelectedUnits() {
        List<UnitEntry> selected = selectedRows();
        if (selected.isEmpty()) {
            return;
        }
        // The dialog starts at the first selected unit's connection, and the choice is applied to
        // every selected unit.
        ConnectionSelectionDialog dialog = new ConnectionSelectionDialog(getShell(), selected.get(0).getUnit().getConnection());
        if (dialog.open() != Window.OK || dialog.getSelectedConnection() == null) {
            return;
        }
        for (UnitEntry row : selected) {
            row.getUnit().setConnection(dialog.getSelectedConnection());
        }
        viewer.refresh();
        // Reloads the script label, whose source description may have changed with the connection.
        showScriptOfSelection();
    }

    /** Removes the selected units and numbers the rest again. */
    void removeSelectedUnits() {
        List<UnitEntry> selected = selectedRows();
        if (selected.isEmpty()) {
            return;
        }
        for (UnitEntry row : selected) {
            // Each unit is removed from both lists so they stay parallel.
            rows.remove(row);
            scriptJob.getUnits().remove(row.getUnit());
        }
        // Renumbers rows and units from 1 to close the gaps: removing unit 2 of 1, 2, 3 leaves 1
        // and 2.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setIndex(i + 1);
            rows.get(i).getUnit().setUnitNumber(i + 1);
        }
        viewer.refresh();
        // The removed rows may have been the edited one, so the script page is reloaded from
        // whatever is still selected.
        showScriptOfSelection();
        updateTitle();
    }

    private void chooseTargetFile() {
        List<UnitEntry> selected = selectedRows();
        if (selected.isEmpty()) {
            return;
        }
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("Output File");
        // Offers .txt files first, with * showing every file.
        dialog.setFilterExtensions(new String[]{"*.txt", "*"});
        String path = dialog.open();
        // Null means the dialog was cancelled; the targets stay as they were.
        if (path == null) {
            return;
        }
        for (UnitEntry row : selected) {
            // All selected units write to the same chosen path, while each target keeps its own
            // unit id as its default name.
            row.getUnit().setTarget(new UnitTarget(path, row.getUnit().getUnitId().toString()));
        }
        viewer.refresh();
    }

    /** Stores the units in the task and runs it in the background. */
    private void runTask() {
        if (job == null) {
            return;
        }
        // The task receives a new list holding the editor's units, so it runs what the table
        // shows.
        job.getScriptJob().setUnits(new ArrayList<>(scriptJob.getUnits()));
        job.execute(false);
    }

    private void updateTitle() {
        // Skipped when there is no tab, the tab is already disposed, or setJob has not run.
        if (tab != null && !tab.isDisposed() && job != null) {
            tab.setText(job.getName() + " (" + rows.size() + " units)");
        }
    }
}
