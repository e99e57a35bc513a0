package t3.eldanex.mongodb.querybuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.ColumnType;
import app.utils.Feature;
import app.utils.ListDropHandler;
import app.utils.Platform;
import app.utils.ValueEditor;
import app.utils.document.FieldNode;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.settings.AppSettings;
import t3.utils.swt.BooleanOption;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * Container element that groups multiple rows in the query builder.
 */
public final class QueryGroup
extends ConfigTreeView
implements Persistable {

    private static final String TYPE_NAME = "GroupContainer";

    /** Callback interface for the query builder panel. */
    QueryBuilderCallbacks callbacks;

    private Button runButton;

    public static QueryGroup create(
            Composite parent,
            QueryGroup container,
            CollectionInfo glue,
            QueryBuilderCallbacks callbacks,
            BooleanOption rootInclude) {
        ComponentParams cp = new ComponentParams(
                "parent", parent,
                "container", container,
                "glue", glue,
                "callbacks", callbacks,
                "rootBtnInclude", rootInclude);
        // A saved state for these parameters is restored when one exists; otherwise a fresh group
        // is built.
        QueryGroup comp = (QueryGroup)Persistable.restore(QueryGroup.class, cp);
        if (comp == null) {
            comp = construct(parent, container, glue, callbacks, rootInclude);
        }
        return comp;
    }

    /**
     * Creates an instance of QueryGroup.
     * @param parent the parent composite
     * @param container the enclosing group, or null for the root group
     * @return the new instance
     */
    private static QueryGroup construct(Composite parent,
            QueryGroup container,
            CollectionInfo glue,
            QueryBuilderCallbacks callbacks,
            BooleanOption rootInclude) {
        QueryGroup comp = new QueryGroup(parent, container, glue, callbacks, rootInclude);
        comp.initialize();
        return comp;
    }

    List members = new ArrayList<>();
    ConfigTreeView dropCandidate;
    ConfigTreeView hoverItem;

    /**
     * List of pending query-builder tree items.
     */
    List pendingItems = new ArrayList<>();
    ConfigTreeView highlightItem;
    private CollectionInfo glue;
    private boolean inElemMatch = false;
    private String arrayField = "";
    Composite groupArea;
    private ContextEntry addRow;
    final Composite header;
    private final Label spacer;
    Label moveIcon;
    private Composite arrayPanel;
    private Label arrayLabel;
    private Combo arrayCombo;
    private ToolBar deleteToolBar;
    Combo operatorCombo;
    private ProposalAssist proposalAssist;
    private BooleanOption includeButton;
    private BooleanOption rootInclude;
    MenuItem fieldNamesItem;
    boolean fieldNameProposals;
    ToolBar settingsBar;
    private boolean updatingItems;
    private String[] fieldNameOptions = new String[0];

    private QueryGroup(Composite parent,
            QueryGroup container,
            CollectionInfo glue,
            QueryBuilderCallbacks callbacks,
            BooleanOption rootInclude) {
        // Only subgroups get a border.
        super(parent, container == null ? SWT.NONE : SWT.BORDER, container);
        this.glue = glue;
        this.callbacks = callbacks;
        this.rootInclude = rootInclude;

        setLayout(GridLayoutBuilder.builder()
                .numColumns(2).equalWidth(false).margins(0, 0, 0, 0).spacing(5, 0)
                .build());

        // Header composite stores subgroup operator, settings, and action buttons.
        header = new HeaderComposite(this);
        header.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
                .build());
        header.setLayout(GridLayoutBuilder.builder()
                .numColumns(isRoot() ? 5 : 6).equalWidth(false).padding(0, 0).spacing(5, -1).margins(0, 5, 0, 0)
                .build());
        header.setBackground(header.getParent().getBackground());
        // Detect drops on the header composite.
        DropTarget target = new DropTarget(header, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        // A drop on the header targets the first member, so the item is placed at the top of the
        // group.
        target.addDropListener(new DropHandler(this, (Consumer<ConfigTreeView>) x -> {
            if (members.isEmpty()) {
                return;
            }
            hoverItem = (ConfigTreeView) members.get(0);
            dropItem(x);
        }));
        if (!isRoot()) {
            // Dragging the header, spacer, move icon or row area drags this whole group.
            control(header);
            // For all subgroups except the topmost group, add a Move icon
            // for dragging and dropping the entire group.
            moveIcon = new Label(header, SWT.NONE);
            moveIcon.setBackground(header.getBackground());
            moveIcon.setImage(IconRegistry.get(IconKey.Move));
            moveIcon.setToolTipText("Drag this icon to move this query group");
            moveIcon.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.FILL, SWT.CENTER).indent(3, -1)
                    .build());
            // The mouse listener for the Move icon is not installed on Linux.
            if (!Platform.isLinux()) {
                moveIcon.addMouseListener(new TooltipMouseListener(this));
            }
            control(moveIcon);
        }

        // Add "Glue" selection combo box that determines how member rows
        // are combined.
        operatorCombo = (Combo) WidgetFactory2.OPERATOR_COMBO.create(header);
        operatorCombo.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER)
                .build());
        // Operators are listed in enum order, and the entry equal to the current glue is
        // preselected.
        int i = 0;
        for (CollectionInfo entry : CollectionInfo.values()) {
            operatorCombo.add(entry.toString());
            if (entry == glue) {
                operatorCombo.select(i);
            }
            ++i;
        }
        operatorCombo.addSelectionListener(new ResultsPanel2(this));
        registerControl(operatorCombo, "logicalOps");

        // Spacer label between the operator combo and the controls at right.
        spacer = new Label(header, SWT.NONE);
        spacer.setLayoutData(GridDataBuilder.builder()
                .align(SWT.CENTER, SWT.CENTER).grab(true, false)
                .build());

        // Only the root group has Clear and Run buttons,
        // and remaining elements in the header area.
        if (isRoot()) {
            Button clearButton = new Button(header, SWT.PUSH);
            clearButton.setText("Clear");
            clearButton.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.FILL, SWT.CENTER)
                    .build());
            clearButton.addSelectionListener(new ClearListener(this, callbacks));

            runButton = new Button(header, SWT.PUSH);
            runButton.setText("Run");
            runButton.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.FILL, SWT.CENTER)
                    .indent(Platform.isMac() ? 0 : 5, 0)
                    .build());
            runButton.addSelectionListener(new RunListener(this, callbacks));

            // Add a toolbar at right to support additional settings for the query.
            settingsBar = new ToolBar(header, SWT.FLAT | SWT.RIGHT);
            settingsBar.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.CENTER, SWT.CENTER).span(1, 1).grab(false, true)
                    .build());
            settingsBar.setBackground(header.getBackground());

            ToolItem settingsItem = new ToolItem(settingsBar, SWT.PUSH);
            settingsItem.setImage(IconRegistry.get(IconKey.CogWheel));
            settingsItem.setToolTipText("Settings");
            Menu settingsMenu = new Menu(getShell(), SWT.POP_UP);
            // Dispose the popup menu together with this group.
            addDisposeListener((DisposeEvent ev) -> settingsMenu.dispose());
            SwtUtils.attachMenu(header, settingsMenu);
            addFieldNameToggle(settingsMenu);
            settingsItem.addSelectionListener(new PromptContentFactory(this, settingsMenu));
        } else {
            control(spacer);
            // A subgroup gets a toolbar containing a Delete button.
            deleteToolBar = (ToolBar)WidgetFactory2.ACTION_TOOLBAR.create(header);
            deleteToolBar.setBackground(header.getBackground());
            deleteToolBar.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.TRAIL, SWT.CENTER).indent(5, -1).grab(false, false)
                    .build());
            ToolItem deleteItem = new ToolItem(deleteToolBar, SWT.PUSH);
            deleteItem.setImage(IconRegistry.get(IconKey.Delete));
            deleteItem.addSelectionListener(new InputAction(this));

            // Add Include checkbox at right edge of header.
            includeButton = new BooleanOption(header);
            includeButton.setLayoutData(GridDataBuilder.builder().grab(false, false).align(SWT.CENTER, SWT.CENTER).indent(5, 0).build());
            includeButton.set(ColumnType.TRUE);
            includeButton.setToolTipText("Include this group");
            // Unchecking the box excludes all members; any other state includes them. The
            // aggregate state is then recomputed up the tree.
            includeButton.onChange(sr -> {
                setIncluded(sr != ColumnType.FALSE);
                updateIncludeState();
            });
        }

        // Add composite to show row entries.
        groupArea = new HoverCanvas(this);
        groupArea.setBackground(getBackground());
        // The Add entry is created before any row, so it is always the last member; rows and
        // subgroups are inserted before it.
        addAddButton();
        control(groupArea);
        groupArea.addPaintListener(ev -> {
            ev.gc.setAntialias(SWT.ON);
            // Paint the drop position indicator above the hover item while tracking.
            if (!SwtUtils.isAlive(hoverItem) || !callbacks.isTracking()) {
                // ignore if no item registered as drop target
            } else {
                // The drop indicator is a 2-pixel line 4 pixels above the hover item's top edge.
                // Coordinates go through display space because hoverItem may not be a direct child
                // of groupArea.
                Rectangle bounds = hoverItem.getBounds();
                Point p1 = hoverItem.toDisplay(0, 0);
                Point p2 = hoverItem.toDisplay(bounds.width, 0);
                p1 = groupArea.toControl(p1);
                p2 = groupArea.toControl(p2);
                p1.y -= 4;
                p2.y -= 4;
                ev.gc.setLineWidth(2);
                ev.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
                ev.gc.drawLine(p1.x, p1.y, p2.x, p2.y);
            }
            if (!SwtUtils.isAlive(highlightItem)) {
                // ignore if no item registered for highlight
            } else {
                Rectangle bounds = highlightItem.getBounds();

                Point p1 = highlightItem.toDisplay(0, 0);
                Point p2 = highlightItem.toDisplay(bounds.width, bounds.height);

                p1 = groupArea.toControl(p1);
                // The highlight rectangle is widened 3 pixels up and left, but never past
                // groupArea's origin.
                p1.x = Math.max(0, p1.x - 3);
                p1.y = Math.max(0, p1.y - 3);
                p2 = groupArea.toControl(p2);
                ev.gc.setLineWidth(1);

                ev.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
                ev.gc.setLineStyle(SWT.LINE_DOT);
                ev.gc.drawRectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
            }
        });
        DropTarget target2 = new DropTarget(groupArea, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target2.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        // A drop in the row area targets the item last registered as drop candidate.
        target2.addDropListener(new GroupDropHandler(this, (Consumer<ConfigTreeView>) x -> {
            hoverItem = dropCandidate;
            dropItem(x);
        }));

        applyTheme();
    }

    private void addFieldNameToggle(Menu settingsMenu) {
        fieldNameProposals = AppSettings.instance().isProposalsEnabled();
        fieldNamesItem = new AcceleratorWidget(settingsMenu, SWT.CHECK);
        fieldNamesItem.setText("Enable Field Name Proposals");
        fieldNamesItem.setSelection(fieldNameProposals);
        fieldNamesItem.addSelectionListener(new ProposalsToggleListener(this));
    }

    private void refreshFieldNames() {
        String arr = getArrayField();
        // Inside an element-match group with an array path, proposals are the values recorded for
        // that path, or none when the map has no entry. Otherwise the collection's field names are
        // used.
        if (!arr.isEmpty()) {
            List values = (List) callbacks.getValueMap().get(arr);
            if (values != null) {
                fieldNameOptions = (String[]) values.toArray(new String[0]);
            } else {
                fieldNameOptions = new String[0];
            }
        } else {
            fieldNameOptions = callbacks.getFieldNames();
        }
    }

    public String[] getFieldNames() {
        refreshFieldNames();
        return fieldNameOptions;
    }

    /**
     * Creates an instance of QueryGroup called when restoring from saved states.
     * @param state the state information for a saved group
     * @param params static parameters not specific to the serialized content
     */
    QueryGroup(QueryState state, ComponentParams params) {
        // Restored groups start as AND and then take the saved operator. An unrecognized saved
        // name is logged and leaves AND in place.
        this((Composite) params.get("parent"),
                (QueryGroup) params.get("container"),
                CollectionInfo.AND,
                (QueryBuilderCallbacks) params.get("callbacks"),
                (BooleanOption) params.get("rootBtnInclude"));

        applyOperator(state.getGlueOperator(), (String) state.get("glue"));

        loadState();
        restoreMembers(state);
    }

    private void applyOperator(CollectionInfo newGlue, String op) {
        // A null operator means the saved name was not recognized. The current glue stays, and the
        // combo below is still synced to it.
        if (newGlue == null) {
            Logger.warn("Unrecognized group operator {0}, keeping {1}.", op, this.glue);
        } else {
            CollectionInfo oldGlue = this.glue;
            this.glue = newGlue;
            // The array panel is shown or removed before the rows switch mode, and proposals are
            // refreshed so rows pick up the new field list.
            updateArrayPanel();
            updateElemMatchState(oldGlue, this.glue);
            refresh();
            refreshProposals();
        }

        if (!SwtUtils.isGone(operatorCombo)) {
            ComboSupport.select(operatorCombo, CollectionInfo.values(), this.glue);
        }
    }

    private void updateElemMatchState(CollectionInfo oldGlue, CollectionInfo newGlue) {
        // Nothing changes when both operators agree on element-match, e.g. switching AND to OR.
        if (oldGlue.isElemMatch() == newGlue.isElemMatch()) {
            return;
        }
        // Entering element-match, walk the members breadth-first and switch every row to
        // element-match mode. Walk into subgroups only when they are not element-match groups
        // themselves, since those manage their own rows.
        if (!oldGlue.isElemMatch() && newGlue.isElemMatch()) {
            // Switch the rows of this group and of its non-element subgroups
            // to element-match mode.
            inElemMatch = true;
            Deque<ConfigTreeView> trav = new ArrayDeque<>();
            trav.addAll(members);
            while (!trav.isEmpty()) {
                ConfigTreeView cti = trav.removeFirst();
                if (cti instanceof FieldRow) {
                    FieldRow row = (FieldRow)cti;
                    if (row.isEmpty()) {
                        row.setLabelText("<Array Element>");
                    }
                    if (!row.hasElemMatch()) {
                        row.enableElemMatch();
                    }
                } else if (cti instanceof QueryGroup) {
                    QueryGroup group = (QueryGroup)cti;
                    if (!group.isElemMatch()) {
                        trav.addAll(group.members);
                    }
                }
            }
        } else if (oldGlue.isElemMatch() && !newGlue.isElemMatch()) {
            // Switch the rows back from element-match mode.
            inElemMatch = false;
            // Leaving element-match, the walk starts from this group itself. It is expanded only
            // because its glue was already changed before this call, so setOperator and
            // applyOperator must assign glue first. Nested element-match groups keep their rows as
            // they are.
            Deque<ConfigTreeView> trav = new ArrayDeque<>();
            trav.add(this);
            while (!trav.isEmpty()) {
                ConfigTreeView cti = trav.removeFirst();
                if (cti instanceof FieldRow) {
                    FieldRow row = (FieldRow)cti;
                    if (row.isArrayElement()) {
                        row.setLabelText("");
                    }
                    if (row.hasElemMatch()) {
                        row.disableElemMatch();
                    }
                } else if (cti instanceof QueryGroup) {
                    QueryGroup group = (QueryGroup)cti;
                    if (!group.isElemMatch()) {
                        trav.addAll(group.members);
                    }
                }
            }
        }
    }

    /**
     * Determines if this group or any parent has element-match option.
     * @return  true if this group or any ancestor has {$elemMatch} or {$not: {$elemMatch}} underlying it,
     *          false otherwise
     */
    public boolean hasElemMatchAncestor() {
        // Starts at this group itself, so a group whose own glue is element-match returns true.
        for (QueryGroup group = this;
             group != null;
             group = group.parentGroup) {
            if (group.isElemMatch()) {
                return true;
            }
        }
        // no ancestors nor self have $elemMatch option set
        return false;
    }

    private boolean isElemMatch() {
        return this.glue.isElemMatch();
    }

    public void setArrayField(String path) {
        arrayCombo.setText(path);
    }

    /**
     * Hides or unhides the elemMatch panel based on whether the glue is one of
     * {$elemMatch} or {$not: {$elemMatch: {}}}.
     */
    private void updateArrayPanel() {
        if (glue.isElemMatch()) {
            // The panel is already shown; building it again would duplicate it.
            if (!SwtUtils.isGone(arrayPanel)) {
                return;
            }
            arrayPanel = new Composite(header, SWT.NONE);
            arrayPanel.setBackground(header.getBackground());
            arrayPanel.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.FILL, SWT.CENTER).grab(true, false).span(5, 1)
                    .build());
            arrayPanel.setLayout(GridLayoutBuilder.builder()
                    .numColumns(isRoot() ? 5 : 6).equalWidth(false).padding(0, 5).spacing(5, -1).margins(5, 5, 0, 0)
                    .build());
            arrayLabel = new Label(arrayPanel, SWT.NONE);
            arrayLabel.setBackground(header.getBackground());
            arrayLabel.setText("Array:");
            arrayLabel.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.LEFT, SWT.CENTER).grab(false, false)
                    .build());
            arrayCombo = (Combo)WidgetFactory2.ARRAY_COMBO.create(arrayPanel);
            arrayCombo.setLayoutData(GridDataBuilder.builder()
                    .align(SWT.FILL, SWT.CENTER).grab(true, false)
                    .build());
            // Reset so the listener below reacts to user edits; refreshProposals sets this flag
            // while it replaces items.
            updatingItems = false;
            arrayCombo.addModifyListener((ModifyEvent ev) -> {
                // Ignore changes made by refreshProposals while it swaps items and restores the
                // text.
                if (updatingItems) {
                    return;
                }
                boolean changed = !Objects.equals(arrayCombo.getText(), arrayField);
                arrayField = arrayCombo.getText();
                callbacks.notifyChanged();
                refreshFieldNames();
                // Members refresh their proposals only when the path really changed, since
                // refreshFieldNames has just switched the source list.
                if (changed) {
                    for (ConfigTreeView ctv : (List<ConfigTreeView>)members) {
                        ctv.refreshProposals();
                    }
                }
            });
            ShortcutTable table = new ShortcutTable();
            table.newBinding(ShortcutUtils.plainKeyMatcher()).setAction(callbacks::reset);
            arrayCombo.addKeyListener(KeyListeners.createKeyListener(table));
            arrayCombo.setItems(callbacks.getOperatorNames());
            proposalAssist = new ProposalAssist(arrayCombo, callbacks.getOperatorNames());
            DropTarget arrayDrop = new DropTarget(arrayCombo, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
            arrayDrop.setTransfer(new Transfer[]{TextTransfer.getInstance()});
            arrayDrop.addDropListener(new ListDropHandler(
                    arrayCombo,
                    (Consumer<List>) items -> {
                        // Only the first dropped field is used, as its path.
                        if (!items.isEmpty()) arrayCombo.setText(((FieldNode)items.get(0)).getPath());
                    }));
            // Give the array combo focus once pending events are processed.
            getDisplay().asyncExec(() -> arrayCombo.setFocus());
            arrayPanel.moveAbove(header);
            refresh();
        } else if (arrayPanel != null) {
            arrayPanel.dispose();
            arrayPanel = null;
            proposalAssist = null;
            arrayLabel = null;
            arrayCombo = null;
            inElemMatch = false;
            refresh();
        }
    }

    /**
     * Drops the given item onto the current position.
     * @param item the item being moved
     */
    public void dropItem(ConfigTreeView item) {
        try {
            // A drop is ignored when it has no target, lands on itself, or would move a group into
            // itself or one of its own descendants.
            if (item == null || hoverItem == null)
                return;
            if (item == hoverItem)
                return;
            if (item == this)
                return;
            if (item.isAncestorOf(this))
                return;
            // If the drop item has a label, update it in the new location.
            Label label = item.getLabel();
            // Only items with a label are moved; the Add entry has none.
            if (label == null)
                return;

            // Moving from another group: the old label is disposed and a new one is made in this
            // group's area. The row is reparented to groupArea and added to members, and the old
            // group recomputes inclusion, labels and layout without it.
            if (item.getParentGroup() != this) {
                label.dispose();
                QueryGroup oldGroup = item.getParentGroup();
                oldGroup.members.remove(item);
                Label newLabel = new Label(groupArea, SWT.NONE);
                placeLabel(newLabel);
                label = newLabel;
                item.attachLabel(label);
                item.setParent(groupArea);
                item.parentGroup = item.parentView = this;
                members.add(item);
                oldGroup.highlightItem = null;
                oldGroup.updateInclusion();
                oldGroup.refreshLabels();
                oldGroup.layout(true, true);
                oldGroup.redrawAll();
            }
            // Remove from old position from the members list so that
            // the moved row is not counted during label relayout.
            members.remove(item);
            // The index is taken after removal, so the item lands just above hoverItem. Example:
            // members [a, b, c, Add]; dropping a onto c removes a to give [b, c, Add], index 1,
            // result [b, a, c, Add].
            int index = members.indexOf(hoverItem);
            // Place the item at the new position.
            members.add(index, item);
            if (hoverItem instanceof ContextEntry) {
                // context entry does not have a label, so move above tool itself
                label.moveAbove(hoverItem);
            } else {
                label.moveAbove(hoverItem.getLabel());
            }
            // The grid layout places children in z-order, so the label goes above the target and
            // the item directly below its label. This keeps label and row paired in the same order
            // as members.
            item.moveBelow(label);
            refresh();
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            highlightItem = null;
            hoverItem = dropCandidate = null;
            redrawAll();
        }
    }

    private void refreshLabels() {
        for (int i = 0; i < members.size(); ++i) {
            ConfigTreeView cti = (ConfigTreeView)members.get(i);
            Label label = cti.getLabel();
            if (label != null) {
                // The first member shows the operator's first label and later ones its combination
                // label.
                label.setText(i == 0 ? glue.getFirstLabel() : glue.getCombinationLabel());
            }
        }
    }

    public boolean isRoot() {
        return parentGroup == null;
    }

    public void redrawAll() {
        header.redraw();
        groupArea.redraw();
    }

    private boolean hasDuplicateFields() {
        Set<String> paths = new HashSet<>();
        for (ConfigTreeView ctv : (List<ConfigTreeView>)members) {
            final String path = ctv.getPath();
            // Members without a path, or excluded members, cannot clash in the output, so they are
            // not counted.
            if (path == null || ctv.getInclusion() == ColumnType.FALSE)
                continue;
            if (paths.contains(path)) {
                return true;
            }
            paths.add(path);
        }
        return false;
    }

    /**
     * The root uses the control passed in by the panel; subgroups use their own header checkbox.
     */
    private BooleanOption getIncludeControl() {
        return rootInclude != null ? rootInclude : includeButton;
    }

    /**
     * Adjusts the label positions after a button in this or child group is pushed.
     */
    void relayoutLabels() {
        for (ConfigTreeView ctv : (List<ConfigTreeView>)members) {
            Label label = ctv.getLabel();
            if (label != null) {
                placeLabel(label);
            }
            // Nested groups relay out their own labels recursively.
            if (ctv instanceof QueryGroup) {
                ((QueryGroup)ctv).relayoutLabels();
            }
        }
        if (!SwtUtils.isGone(groupArea)) {
            groupArea.layout(true, true);
        }
    }

    /**
     * Configures a grid layout rule for a given member label.
     * @param label the member label:
     *          either the entry number or the AND/OR value
     */
    protected void placeLabel(Label label) {
        label.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER).widthHint(callbacks.getMaxItems(), -1)
                .build());
    }

    /**
     * Duplicates the given row item within this group.
     * @param item the clicked row
     */
    public void addFieldCopy(FieldRow item) {
        Label label = new Label(groupArea, SWT.NONE);
        placeLabel(label);
        FieldRow copy = FieldRow.create(groupArea, this);
        copy.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER).grab(true, false)
                .build());
        copy.attachLabel(label);
        copy.setOperator(item.getOperator());
        copy.setLabelText(item.getFieldText());
        copy.setValue(item.getValue());
        // Fill in field selection:
        String[] fieldNames = callbacks.getFieldNames();
        for (String fieldName : fieldNames) {
            copy.addFieldName(fieldName);
        }
        copy.refreshOptions();

        // Insert new element below the clicked element.
        int index;
        // Find the slot just after the clicked row. Example: [r0, r1, Add]; copying r1 gives index
        // 2 and [r0, r1, copy, Add]. If the row is not found, the loop ends at members.size(), and
        // the clamp below moves the slot to size - 1, before the Add entry.
        for (index = 0; index < members.size(); ++index) {
            if (members.get(index) == item) {
                ++index;
                break;
            }
        }
        if (index >= members.size()) {
            index = members.size() - 1;
        }
        members.add(index, copy);
        // Label and copy follow the clicked row in z-order, which the grid layout uses for
        // placement.
        label.moveBelow(item);
        label.setBackground(getBackground());
        copy.moveBelow(label);
        // Transfer focus once pending events are processed.
        getDisplay().asyncExec(copy::focus);
        refresh();
    }

    /**
     * Adds a new row entry to the query panel.
     */
    public void addEmptyRow() {
        addEqualityRow(null);
    }

    /**
     * Adds a new row to the query panel using equals Operator.
     * @param item initial row value field or null
     */
    protected void addEqualityRow(FieldNode item) {
        addRow(new Condition(item, Operator.EQUALS), true);
        layout(true, true);
        updateInclusion();
        callbacks.notifyChanged();
        callbacks.updateLayout();
    }

    /**
     * Adds a new row to the current group.
     * @param condition optional condition data
     * @param focusField flag to transfer input focus to control
     * @return the inserted row
     */
    public FieldRow addRow(Condition condition, boolean focusField) {
        return addRow(condition, focusField, true);
    }

    /**
     * Adds a new row to the current group.
     * @param condition optional condition data
     * @param focusField flag to transfer input focus to control
     * @param refresh flag to update display
     * @return the inserted row
     */
    public FieldRow addRow(Condition condition, boolean focusField, boolean refresh) {
        // Returns null without adding anything when the feature prompt is declined.
        if (!AppRuntime.promptForFeature(getShell(), Feature.VISUAL_QUERY_BUILDER))
            return null;
        Label label = new Label(groupArea, SWT.NONE);
        FieldRow row = createRow(condition);
        // Fill in field selection:
        String[] fieldNames = getFieldNames();
        for (String fieldName : fieldNames) {
            row.addFieldName(fieldName);
        }
        placeRow(label, row);
        if (focusField) {
            // transfer focus back to value control
            if (condition == null) {
                row.showEmpty();
            } else {
                row.focus();
            }
        }
        if (refresh) {
            refresh();
        }
        return row;
    }

    protected FieldRow createRow(Condition condition) {
        return FieldRow.create(groupArea, this, condition);
    }

    /**
     * Adds a row with the specified value.
     * @param condition the row condition
     * @param value the value of the row
     * @param sensitive the ignore-case flag of the value editor
     * @param whole whether match is of whole value
     */
    public void addRowWithValue(Condition condition, String value, boolean sensitive, boolean whole) {
        FieldRow row = addRow(condition, false, false /*refresh*/);
        if (row == null)
            return;
        row.refreshOptions();
        if (row.valueEditor instanceof ValueEditor) {
            ValueEditor editor = (ValueEditor)row.valueEditor;
            editor.setText(value);
            editor.setIgnoreCase(sensitive);
            editor.setMatchWhole(whole);
        }
    }

    /**
     * Configures a grid layout rule for a given member row.
     * @param label the member label 
     * @param row the row associated with the label
     */
    private void placeRow(Label label, FieldRow row) {
        placeLabel(label);
        row.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER).grab(true, false)
                .build());
        row.attachLabel(label);
        // Insert label before the add button.
        members.add(members.size() - 1, row);
        label.moveAbove(addRow);
        label.setBackground(getBackground());
        row.moveBelow(label);
        refreshLabels();
    }

    /**
     * Updates the layout after a member has been added or removed.
     */
    public void refresh() {
        refreshLabels();
        layout(true, true);
        callbacks.updateLayout();
        updateIncludeState();
    }

    /**
     * Updates the state of the "Include" checkbox for this group.
     */
    public void updateIncludeState() {
        updateInclusion();
        callbacks.notifyChanged();
        loadStateChanged();
    }

    /**
     * @return the arrayField
     */
    public String getArrayField() {
        // Outside element-match the stored path is cleared, so a path left over from an earlier
        // element-match setting is never reported.
        if (!inElemMatch) {
            arrayField = "";
        }
        return arrayField;
    }

    /**
     * Adds the Add button to the end of the group's list.
     */
    private void addAddButton() {
        addRow = new ContextEntry(groupArea, this);
        addRow.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
                .build());
        members.add(addRow);
    }

    /**
     * Removes the specified item from the members list.
     * @param ctrl a query builder entry to remove
     */
    public void removeItem(ConfigTreeView ctrl) {
        ((Persistable)ctrl).cleanup();
        members.remove(ctrl);
        ctrl.detachLabel();
        ctrl.dispose();
    }

    /**
     * Adds a subgroup to the query panel.
     * @param newGlue the operator of the new subgroup
     */
    public QueryGroup addSubgroup(CollectionInfo newGlue) {
        if (!AppRuntime.promptForFeature(getShell(), Feature.VISUAL_QUERY_BUILDER))
            return null;
        Label label = new Label(groupArea, SWT.NONE);
        QueryGroup newGroup = createSubgroup(newGlue);
        newGroup = placeSubgroup(label, newGroup);
        refresh();
        return newGroup;
    }

    /**
     * Creates a subgroup with the given glue parameter.
     * @param glue the glue parameter for the new subgroup
     * @return the new subgroup
     */
    private QueryGroup createSubgroup(CollectionInfo glue) {
        return construct(groupArea, this, glue, callbacks, null);
    }

    private QueryGroup placeSubgroup(Label label,
            QueryGroup newGroup) {
        placeLabel(label);
        newGroup.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER).grab(true, false)
                .build());
        newGroup.attachLabel(label);
        // Insert label before the add button.
        members.add(members.size() - 1, newGroup);
        label.moveAbove(addRow);
        if (Platform.isWindows() || (Platform.isLinux() && Theme2.current.isGtkNative())) {
            label.setBackground(getBackground());
        }
        newGroup.moveBelow(label);
        // A subgroup created with an element-match operator gets its array panel only now that it
        // is placed.
        newGroup.updateArrayPanel();
        layout(true, true);
        callbacks.notifyChanged();
        callbacks.updateLayout();
        return newGroup;
    }

    private void control(Control control) {
        DragSource source = new DragSource(control, DND.DROP_NONE);
        source.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        source.addDragListener(new DragHandler(this, () -> this));
    }

    /**
     * Removes the given item from the pending stack.
     * @param item the pending item
     * @return true if the stack was empty or the item was on top of it,
     *         otherwise false
     */
    boolean consumePending(Object item) {
        // pendingItems works as a stack. The top item is popped and true returned; an item deeper
        // in the stack is removed and false returned; an empty stack counts as a match.
        if (pendingItems.isEmpty()) {
            return true;
        } else if (pendingItems.get(pendingItems.size() - 1) == item) {
            pendingItems.remove(pendingItems.size() - 1);
            return true;
        } else {
            pendingItems.remove(item);
            return false;
        }
    }

    /**
     * Clears all elements in this group, leaving only add button,
     * and resets the operator to AND.
     */
    void clear() {
        // Removes from the front until only the Add entry, always last, remains.
        while (members.size() > 1) {
            removeItem((ConfigTreeView)members.get(0));
        }
        applyOperator(CollectionInfo.AND, (String) null);
        if (!SwtUtils.isGone(operatorCombo)) {
            operatorCombo.select(0);
        }
    }

    /**
     * Sets the group operator.
     * @param op the new operator
     */
    public void setOperator(CollectionInfo op) {
        CollectionInfo oldGlue = this.glue;
        this.glue = op;
        updateArrayPanel();
        updateElemMatchState(oldGlue, this.glue);
        if (SwtUtils.isGone(operatorCombo)) {
            return;
        }
        String[] items = operatorCombo.getItems();
        for (int i = 0; i < items.length; ++i) {
            if (this.glue.toString().equals(items[i])) {
                operatorCombo.select(i);
                break;
            }
        }
    }

    /**
     * Counts the ancestor groups of this group.
     * @return the nesting depth
     */
    private int getDepth() {
        int depth = 0;
        // The root has depth 0.
        for (QueryGroup group = this.parentGroup; group != null; group = group.parentGroup) {
            depth++;
        }
        return depth;
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Color bg = Theme2.current.isDarkMode() ?
                Theme.getColor("primary-background") : getDisplay().getSystemColor(SWT.COLOR_WHITE);
        this.setBackground(bg);
        if (settingsBar != null) {
            settingsBar.setBackground(bg);
        }
        header.setBackground(header.getParent().getBackground());
        if (moveIcon != null) {
            moveIcon.setBackground(header.getBackground());
        }
        if (deleteToolBar != null) {
            deleteToolBar.setBackground(header.getBackground());
        }
        if (!SwtUtils.isGone(arrayPanel)) {
            arrayPanel.setBackground(getBackground());
        }
        if (!SwtUtils.isGone(arrayLabel)) {
            arrayLabel.setBackground(getBackground());
        }
        if (!SwtUtils.isGone(includeButton)) {
            includeButton.setBackground(getBackground());
        }
        spacer.setBackground(header.getBackground());
        groupArea.setBackground(getBackground());
        if (!SwtUtils.isGone(addRow)) {
            addRow.applyTheme();
        }
    }

    @Override
    public void refreshProposals() {
        if (!SwtUtils.isGone(arrayCombo)) {
            // Suppress the combo's modify listener while its items are replaced, so restoring the
            // same text is not reported as a change. The finally block resets the flag even if a
            // call fails.
            updatingItems = true;
            try {
                String path = arrayCombo.getText();
                arrayCombo.setItems(callbacks.getOperatorNames());
                arrayCombo.setText(path);
                if (proposalAssist != null) {
                    // The old assist is released before a new one is built over the current
                    // operator names.
                    proposalAssist.release();
                    proposalAssist = new ProposalAssist(arrayCombo, callbacks.getOperatorNames());
                }
            } finally {
                updatingItems = false;
            }
        }
        for (ConfigTreeView cti : (List<ConfigTreeView>) members) {
            cti.refreshProposals();
        }
    }

    public Boolean getFieldNameProposals() {
        return fieldNameProposals;
    }

    @Override
    public boolean isEmpty() {
        if (isRoot()) {
            // Size 1 means only the Add entry is left.
            return members.size() <= 1;
        } else {
            return false;
        }
    }

    @Override
    void clearState() {
        for (ConfigTreeView cti : (List<ConfigTreeView>) members) {
            cti.clearState();
        }
    }

    @Override
    QueryGroup findRootGroup() {
        if (isRoot()) {
            return this;
        }
        return super.findRootGroup();
    }

    // Inclusion

    @Override
    public ColumnType getInclusion() {
        // With no include control, such as a root created without rootInclude, the group counts as
        // excluded.
        BooleanOption control = getIncludeControl();
        if (SwtUtils.isGone(control)) {
            return ColumnType.FALSE;
        }
        return control.get();
    }

    @Override
    public void setIncluded(boolean included) {
        BooleanOption control = getIncludeControl();
        if (!SwtUtils.isGone(control)) {
            control.set(included ? ColumnType.TRUE : ColumnType.FALSE);
            updateEnabledState();
        }
        // Inclusion cascades to every member, including nested groups.
        for (ConfigTreeView cti : (List<ConfigTreeView>)members) {
            cti.setIncluded(included);
        }
    }

    /**
     * Updates includeButton to match aggregate inclusion state of current members.
     */
    public void updateInclusion() {
        // Combines the inclusion of all rows and subgroups, skipping the Add entry. With no
        // members includeSum stays null, and the checkbox keeps its state.
        ColumnType includeSum = null;
        for (ConfigTreeView cti : (List<ConfigTreeView>) members) {
            if (!(cti instanceof ContextEntry)) {
                includeSum = ColumnType.and(cti.getInclusion(), includeSum);
            }
        }
        BooleanOption control = getIncludeControl();
        if (includeSum != null && !SwtUtils.isGone(control)) {
            control.set(includeSum);
            updateEnabledState();
        }
        // Propagate upward so every ancestor's checkbox reflects the change.
        if (!SwtUtils.isGone(parentGroup)) {
            parentGroup.updateInclusion();
        }
    }

    private void updateEnabledState() {
        boolean enabled = (getInclusion() != ColumnType.FALSE);
        if (!SwtUtils.isGone(arrayCombo)) {
            arrayCombo.setEnabled(enabled);
        }
        if (!SwtUtils.isGone(operatorCombo)) {
            operatorCombo.setEnabled(enabled);
        }
    }


    // Query

    /**
     * Returns a Mongo query expression derived
     * from the values entered in the panel.
     * <p>If the panel is far from completion,
     * the query string may be just an empty braces pair {},
     * or even an empty string.
     * <p>Empty braces are generated for an empty or excluded root group.
     * An empty string is produced for an excluded subgroup.
     * @return the formatted query expression
    */
    @Override
    public String toQuery() {
        if (isDisposed()) {
            return "";
        }
        // Only a root holding nothing but the Add entry counts as empty. A subgroup is never
        // empty, so a parent never skips it for that reason.
        if (isEmpty()) {
            return "{}";
        }
        // An excluded root still has to yield a usable filter, so it gives {}. An excluded
        // subgroup yields nothing, and parents skip excluded members before calling this anyway.
        if (getInclusion() == ColumnType.FALSE) {
            return isRoot() ? "{}" : "";
        }
        // A subgroup renders a bare key-value fragment such as $or: [ ... ] or "path": {
        // $elemMatch: {...} }. Only the root adds the enclosing braces, and the parent wraps each
        // member in braces where an array element is needed.
        StringBuilder sbq = new StringBuilder();
        // Root group is an expression object
        if (isRoot()) {
            sbq.append("{ ");
        }
        // Each branch below walks only members.size() - 1 entries. The last member is always the
        // Add entry created by addAddButton, and it contributes no query.
        if (this.glue == CollectionInfo.AND) {
            boolean first = true;
            // The root group needs no explicit $and operator
            // unless a field appears more than once.
            if (isRoot() && !hasDuplicateFields()) {
                for (int i = 0; i < members.size() - 1; ++i) {
                    // Omit rows that have no value.
                    if (((ConfigTreeView)members.get(i)).isEmpty()) {
                        // empty row (column value not set), filtered in expression
                        continue;
                    }
                    if (((ConfigTreeView)members.get(i)).getInclusion() == ColumnType.FALSE) {
                        // not included row, filtered in expression
                        continue;
                    }
                    if (!first) {
                        sbq.append(", ");
                    }
                    first = false;
                    sbq.append(((ConfigTreeView)members.get(i)).toQuery());
                }
            } else {
                sbq.append("$and: [ ");
                for (int i = 0; i < members.size() - 1; ++i) {
                    // Omit rows that have no value.
                    if (((ConfigTreeView)members.get(i)).isEmpty()) {
                        // empty row (column value not set), filtered in expression
                        continue;
                    }
                    if (((ConfigTreeView)members.get(i)).getInclusion() == ColumnType.FALSE) {
                        // not included row, filtered in expression
                        continue;
                    }
                    if (!first) {
                        sbq.append(", ");
                    }
                    first = false;
                    sbq.append("{ ");
                    sbq.append(((ConfigTreeView)members.get(i)).toQuery());
                    sbq.append(" }");
                }
                sbq.append(" ]");
            }
        } else if (this.glue == CollectionInfo.OR) {
            boolean first = true;
            sbq.append("$or: [ ");
            for (int i = 0; i < members.size() - 1; ++i) {
                // Omit rows that have no value.
                if (((ConfigTreeView)members.get(i)).isEmpty()) {
                    // empty row (column value not set), filtered in expression
                    continue;
                }
                if (((ConfigTreeView)members.get(i)).getInclusion() == ColumnType.FALSE) {
                    // not included row, filtered in expression
                    continue;
                }
                if (!first) {
                    sbq.append(", ");
                }
                first = false;
                sbq.append("{ ");
                sbq.append(((ConfigTreeView)members.get(i)).toQuery());
                sbq.append(" }");
            }
            sbq.append(" ]");
        } else if (this.glue == CollectionInfo.NOR) {
            boolean first = true;
            sbq.append("$nor: [ ");
            for (int i = 0; i < members.size() - 1; ++i) {
                // Omit rows that have no value.
                if (((ConfigTreeView)members.get(i)).isEmpty()) {
                    // empty row (column value not set), filtered in expression
                    continue;
                }
                if (((ConfigTreeView)members.get(i)).getInclusion() == ColumnType.FALSE) {
                    // not included row, filtered in expression
                    continue;
                }
                if (!first) {
                    sbq.append(", ");
                }
                first = false;
                sbq.append("{ ");
                sbq.append(((ConfigTreeView)members.get(i)).toQuery());
                sbq.append(" }");
            }
            sbq.append(" ]");
        } else if (this.glue == CollectionInfo.ELEM_MATCH) {
            boolean first = true;
            // arrayCombo exists here because updateArrayPanel creates the panel whenever the glue
            // is an element-match operator.
            sbq.append(QueryFormat.quote(arrayCombo.getText()));
            sbq.append(": { $elemMatch: {");
            for (int i = 0; i < members.size() - 1; ++i) {
                // Omit rows that have no value.
                if (((ConfigTreeView)members.get(i)).isEmpty()) {
                    // empty row (column value not set), filtered in expression
                    continue;
                }
                if (((ConfigTreeView)members.get(i)).getInclusion() == ColumnType.FALSE) {
                    // not included row, filtered in expression
                    continue;
                }
                if (!first) {
                    sbq.append(", ");
                }
                first = false;
                sbq.append(((ConfigTreeView)members.get(i)).toQuery());
            }
            sbq.append(" } }");
        } else if (this.glue == CollectionInfo.NOT_ELEM_MATCH) {
            boolean first = true;
            sbq.append(QueryFormat.quote(arrayCombo.getText()));
            sbq.append(": { $not: { $elemMatch: {");
            for (int i = 0; i < members.size() - 1; ++i) {
                // Omit rows that have no value.
                if (((ConfigTreeView)members.get(i)).isEmpty()) {
                    // empty row (column value not set), filtered in expression
                    continue;
                }
                if (((ConfigTreeView)members.get(i)).getInclusion() == ColumnType.FALSE) {
                    // not included row, filtered in expression
                    continue;
                }
                if (!first) {
                    sbq.append(", ");
                }
                first = false;
                sbq.append(((ConfigTreeView)members.get(i)).toQuery());
            }
            sbq.append(" } } }");
        }
        if (isRoot()) {
            sbq.append(" }");
        }
        return sbq.toString();
    }

    /**
     * Drag-and-drop supports moving filter groups.
     * @return the internal name of the group operator
     */
    @Override
    public String getPath() {
        // A group's path is its operator name, so hasDuplicateFields treats two subgroups with the
        // same operator as the same key.
        return glue != null ? glue.getInternalName() : null;
    }

    /**
     * @return the callbacks
     */
    public QueryBuilderCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * @param dropItem the dropCandidate to set
     */
    public void setDropCandidate(ConfigTreeView dropItem) {
        this.dropCandidate = dropItem;
    }

    /**
     * @return the hoverItem
     */
    public ConfigTreeView getHoverItem() {
        return hoverItem;
    }

    /**
     * @param item the hoverItem to set
     */
    public void setHoverItem(ConfigTreeView item) {
        this.hoverItem = item;
    }

    /**
     * Adds an item to the pending stack.
     * @param obj the pending item
     */
    public void pushPending(Object obj) {
        pendingItems.add(obj);
    }

    /**
     * Clears pending elements setting, which occurs when
     * all drop events have been received and processed.
     */
    public void clearPending() {
        pendingItems.clear();
    }

    /**
     * Sets the current highlight item.
     * @param item the item to highlight
     */
    public void setHighlightItem(ConfigTreeView item) {
        this.highlightItem = item;
    }

    /**
     * Updates the Run button enabled state based on whether
     * there are invalid components.
     */
    public void updateRunButton() {
        // runButton exists only on the root group, so call this on the root.
        runButton.setEnabled(!isInvalid());
    }

    @Override
    protected boolean isInvalid() {
        for (ConfigTreeView ctv : (List<ConfigTreeView>)members) {
            if (ctv.isInvalid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the members
     */
    public List getMembers() {
        return members;
    }
    
    /**
     * Returns the key under which a serializable state
     * of this group object is stored.
     * @return key name to be used alongside the name of a query string
     */
    public static String getSubordinateStateKey() {
        return "query"; //$NON-NLS-1$
    }

    // Persistable state serialization implementation

    /**
     * Serializes the group object and its members
     * into a serializable state that can be restored
     * with the associated Persistable factory method.
     */
    public final QueryState saveState() {
        QueryState state = new QueryState();
        saveGlue(state);
        saveMembers(state);
        writeExtras(state);
        return state;
    }

    /**
     * Saves the group operator into a serialized state structure.
     * @param state the object state
     */
    private void saveGlue(QueryState state) {
        // The operator is stored by internal name and mapped back through getGlueOperator on
        // restore.
        state.put("glue", glue.getInternalName());  //$NON-NLS-1$
    }

    /**
     * Saves the member elements into a serialized state structure.
     * @param state the object state
     */
    private void saveMembers(QueryState state) {
        List mems = new ArrayList<>();
        for (ConfigTreeView member : (List<ConfigTreeView>)members) {
            Map store = null;
            if (member instanceof FieldRow) {
                store = ((FieldRow)member).toState(state);
            } else if (member instanceof QueryGroup) {
                store = ((QueryGroup)member).saveState().toMap();
            } else {
                // The Add entry is not saved; the constructor recreates it on restore.
                continue;
            }
            mems.add(store);
        }
        state.put("members", mems);  //$NON-NLS-1$
    }

    /**
     * Restores the members of this group from its serializable state.
     * @param state the group state
     */
    @SuppressWarnings("unchecked")
    private void restoreMembers(QueryState state) {
        // Children are created as AND with no root include control. Each restored subgroup then
        // applies its own saved operator.
        ComponentParams cp = new ComponentParams(
                "parent", groupArea,
                "container", this,
                "glue", CollectionInfo.AND,
                "callbacks", callbacks,
                "rootBtnInclude", null);
        ((List<Map>)state.get("members")).forEach(
                mem -> {
                    Label label = new Label(groupArea, SWT.NONE);
                    Persistable item = Persistable.restore(Persistable.class, mem, cp);
                    if (item instanceof FieldRow) {
                        // Restored rows and subgroups use the same placement as new ones, so they
                        // land before the Add entry the constructor already created.
                        placeRow(label, (FieldRow)item);
                    } else if (item instanceof QueryGroup) {
                        placeSubgroup(label, (QueryGroup)item);
                    }
                });
        refresh();
    }

    @Override
    public TabDescriptorBase toDescriptor() {
        return saveState();
    }
}
