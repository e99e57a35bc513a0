/*
 * Builds one condition of the visual query builder and turns it into query text. The constructor
 * lays out six columns: move handle, field combo, operator combo, value container, include option
 * and action toolbar. It picks the operator first and then creates the value editor for that
 * operator's value kind; later operator changes go through rebuildModel or setOperator. toQuery
 * joins the quoted field with conditionText. saveState and the state constructor round-trip the
 * field, operator, inclusion and either the text options or the editor's own state.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.ColumnType;
import app.utils.FieldRuleDescriptor;
import app.utils.JsonFormatter;
import app.utils.ListDropHandler;
import app.utils.TextSearchEditor;
import app.utils.ValueEditor;
import app.utils.ValueRangeEditor;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.command.CommandBuilder;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.BooleanOption;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A condition row of the visual query builder: the field, the operator and the value editor the
 * operator needs, an include check box, and buttons to duplicate or remove the row. The row can be
 * dragged by its move icon; a field dropped on it (or on its value) fills it in. Inside an array
 * element match a row without a field compares the array element itself.
 */
public class FieldRow extends ConfigTreeView implements Persistable {

    /**
     * Placeholder shown in the field combo of a row inside an element match; isArrayElement treats
     * it like an empty field.
     */
    static final String ARRAY_ELEMENT = "<Array Element>";
    /**
     * One shared formatter that reads and writes the text values of saved state.
     */
    private static final JsonFormatter FORMATTER = new JsonFormatter();

    private final QueryBuilderCallbacks callbacks;
    private final Label moveIcon;
    private final Combo fieldCombo;
    private final Combo operatorCombo;
    /** Holds the value editor, which is replaced when the operator needs another kind. */
    final Composite treeContainer;
    /** The value editor of the operator; null for operators without a value. */
    AbstractValueInput valueEditor;
    private final BooleanOption includeOption;
    private final ToolBar actions;
    private Operator operator = Operator.EQUALS;
    private boolean elemMatch;
    /**
     * True while the field text is set by code, so those modify events don't report a change.
     */
    private boolean updating;
    /**
     * Attached to the field combo; refreshOptions releases and recreates it, and dispose releases
     * it.
     */
    private ProposalAssist proposalAssist;
    /**
     * Insertion order is kept and duplicates are dropped, so the combo lists each name once, in
     * the order first seen.
     */
    private final Set<String> fieldNames = new LinkedHashSet<>();

    public static FieldRow create(Composite parent, QueryGroup group) {
        return create(parent, group, null);
    }

    /**
     * create runs initialize only after the constructor has finished; the state constructor calls
     * initialize itself.
     */
    public static FieldRow create(Composite parent, QueryGroup group, Condition condition) {
        FieldRow row = new FieldRow(parent, group, condition);
        row.initialize();
        return row;
    }

    FieldRow(Composite parent, QueryGroup group, Condition condition) {
        super(parent, SWT.NONE, group);
        this.callbacks = group.getCallbacks();
        setLayout(GridLayoutBuilder.builder().numColumns(6).equalWidth(false).margins(0, 0).spacing(5, 0).build());

        moveIcon = new Label(this, SWT.NONE);
        moveIcon.setImage(IconRegistry.get(IconKey.Move));
        moveIcon.setToolTipText("Drag this icon to move the condition");
        moveIcon.setLayoutData(GridDataBuilder.builder().align(SWT.LEFT, SWT.CENTER).build());
        // Only the move icon starts a drag, and only as a move; TreeDragSource hands over the row
        // itself as the dragged object.
        DragSource source = new DragSource(moveIcon, DND.DROP_MOVE);
        source.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        source.addDragListener(new TreeDragSource(this, () -> this));

        fieldCombo = new Combo(this, SWT.DROP_DOWN);
        fieldCombo.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).widthHint(160, -1).build());
        fieldCombo.setToolTipText("The field to compare; drag a field from the results here");
        // Typing reports a change; text set through setFieldTextQuietly does not.
        fieldCombo.addModifyListener(e -> {
            if (!updating) {
                callbacks.notifyChanged();
            }
        });
        DropTarget fieldDrop = new DropTarget(fieldCombo, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        fieldDrop.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        fieldDrop.addDropListener(new ListDropHandler(fieldCombo, (List items) -> {
            if (!items.isEmpty() && items.get(0) instanceof FieldNode node) {
                applyField(node);
            }
        }));

        operatorCombo = new Combo(this, SWT.READ_ONLY);
        // The combo items are the operator labels. The selection index is read back as
        // Operator.values()[index] and set from ordinal(), so labels() must follow declaration
        // order.
        operatorCombo.setItems(Operator.labels());
        operatorCombo.setLayoutData(GridDataBuilder.builder().align(SWT.LEFT, SWT.CENTER).build());
        operatorCombo.addSelectionListener(new RefreshListener(this));

        treeContainer = new Composite(this, SWT.NONE);
        treeContainer.setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).spacing(0, 0).build());
        treeContainer.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        includeOption = new BooleanOption(this);
        includeOption.set(ColumnType.TRUE);
        includeOption.setToolTipText("Include this condition in the query");
        includeOption.setLayoutData(GridDataBuilder.builder().align(SWT.CENTER, SWT.CENTER).build());
        includeOption.getButton().addSelectionListener(new ConfirmListener(this));

        actions = new ToolBar(this, SWT.FLAT);
        actions.setLayoutData(GridDataBuilder.builder().align(SWT.RIGHT, SWT.CENTER).build());
        ToolItem copy = new ToolItem(actions, SWT.PUSH);
        copy.setImage(IconRegistry.get(IconKey.Copy));
        copy.setToolTipText("Duplicate this condition");
        copy.addListener(SWT.Selection, e -> parentView.addFieldCopy(this));
        ToolItem remove = new ToolItem(actions, SWT.PUSH);
        remove.setImage(IconRegistry.get(IconKey.Delete));
        remove.setToolTipText("Remove this condition");
        remove.addSelectionListener(new RemoveListener(this));

        // Taken from the group's ancestors at creation; enableElemMatch and disableElemMatch can
        // change it later.
        elemMatch = group.hasElemMatchAncestor();
        // The operator is set before the editor is built, because createValueEditor chooses the
        // editor by the operator's value kind.
        Operator op = condition == null ? Operator.EQUALS : condition.getOperator();
        setOperatorSelection(op);
        FieldNode field = condition == null ? null : condition.getField();
        // A saved path wins. Otherwise a row inside an element match shows the placeholder, and
        // any other row starts empty.
        if (condition != null && !condition.getPath().isEmpty()) {
            setFieldTextQuietly(condition.getPath());
        } else if (elemMatch) {
            setFieldTextQuietly(ARRAY_ELEMENT);
        }
        // The type comes from the field, else from the value, else STRING. For example, a
        // condition with value 5 and no field gets CommandBuilder.typeOf(5).
        FieldType type = field == null ? FieldType.STRING : field.getFieldType();
        Object value = condition == null ? null : condition.getValue();
        if (value != null && field == null) {
            type = CommandBuilder.typeOf(value);
        }
        createValueEditor(type, value);
        applyTheme();
    }

    /**
     * Restores a row from its saved state.
     */
    public FieldRow(FieldRuleDescriptor state, ComponentParams params) {
        // Delegates with a condition that carries only the saved operator, so the first editor
        // fits that operator's value kind; field text and value are restored on top of it.
        this((Composite) params.get("parent"), (QueryGroup) params.get("container"),
                new Condition(null, operatorOf(state)));
        setFieldTextQuietly(state.get("field") == null ? "" : (String) state.get("field"));
        Object editorState = state.get("valueEditor");
        // saveState writes one of two forms: the editor's own state map for non-text editors, or a
        // text with a Mongo type id for TEXT editors.
        if (editorState instanceof Map<?, ?> map) {
            restoreValueEditor(map);
        } else if (state.get("value.text") != null) {
            FieldType type = FieldType.fromMongoTypeId(((Number) state.get("value.type")).intValue());
            try {
                setTypedValue(type, FORMATTER.parseValue((String) state.get("value.text"), type));
            } catch (IllegalArgumentException e) {
                Logger.warn("Saved query builder value could not be read: {}", e.getMessage());
            }
        }
        if (valueEditor instanceof ValueEditor editor) {
            // A missing flag counts as false.
            editor.setIgnoreCase(Boolean.TRUE.equals(state.get("ignoreCase")));
            editor.setMatchWhole(Boolean.TRUE.equals(state.get("matchWhole")));
        }
        // Included unless saved as false, so a state without the key comes back included.
        setIncluded(!Boolean.FALSE.equals(state.get("included")));
        initialize();
    }

    private static Operator operatorOf(FieldRuleDescriptor state) {
        Operator op = Operator.getByName((String) state.get("searchOperator"));
        // A missing or unknown operator name falls back to EQUALS.
        return op == null ? Operator.EQUALS : op;
    }

    // ------------------------------------------------------------------ value editor

    private void createValueEditor(FieldType type, Object value) {
        if (valueEditor != null && !valueEditor.isDisposed()) {
            valueEditor.dispose();
        }
        valueEditor = null;
        // All children of the container are disposed as well, because a NONE operator puts a Label
        // there that valueEditor doesn't reference.
        for (org.eclipse.swt.widgets.Control child : treeContainer.getChildren()) {
            child.dispose();
        }
        FieldType t = type == null ? FieldType.STRING : type;
        switch (operator.getValueKind()) {
            case NONE -> {
                Label none = new Label(treeContainer, SWT.NONE);
                none.setText(operator == Operator.EXISTS ? "(field is present)" : "(field is absent)");
            }
            case RANGE -> valueEditor = new ValueRangeEditor(treeContainer, this, t, value, callbacks);
            case TEXT -> {
                // TEXT operators always edit a string; for a BsonRegularExpression only its
                // pattern is shown, without its options.
                ValueEditor editor = new ValueEditor(treeContainer, this, FieldType.STRING,
                        value == null ? "" : String.valueOf(value instanceof org.bson.BsonRegularExpression re ? re.getPattern() : value),
                        callbacks);
                editor.showTextOptions();
                valueEditor = editor;
            }
            case TEXT_SEARCH -> valueEditor = new TextSearchEditor(treeContainer, this, value == null ? "" : String.valueOf(value), callbacks);
            // SIZE always gets an integer editor, whatever the field type, since it compares a
            // count.
            default -> valueEditor = new ValueInput(treeContainer, this, operator == Operator.SIZE ? FieldType.NUMBER_INT : t, value, callbacks, null);
        }
        // NONE operators leave valueEditor null, so getValue returns null and isInvalid returns
        // false.
        if (valueEditor != null) {
            valueEditor.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        }
        treeContainer.setBackground(getBackground());
        // Enablement is applied again so that a new editor in an excluded row is greyed out too.
        updateEnabledState();
    }

    private void restoreValueEditor(Map<?, ?> map) {
        // Named parameters passed to the restored AbstractValueInput: its parent, owning row and
        // callbacks.
        ComponentParams params = new ComponentParams("parent", treeContainer, "owner", this, "callbacks", callbacks);
        Persistable restored = Persistable.restore(AbstractValueInput.class, map, params);
        if (restored instanceof AbstractValueInput input) {
            for (org.eclipse.swt.widgets.Control child : treeContainer.getChildren()) {
                // The restored input is created inside the container, so every other child,
                // including the editor built by the constructor, is disposed. If restore yields no
                // AbstractValueInput, the existing editor stays.
                if (child != input) {
                    child.dispose();
                }
            }
            valueEditor = input;
            valueEditor.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        }
    }

    /**
     * Builds the value editor again for the chosen operator, keeping the value where the new
     * editor takes one of the same kind.
     */
    void rebuildModel() {
        int index = operatorCombo.getSelectionIndex();
        // Without a selection the operator falls back to EQUALS.
        Operator chosen = index >= 0 ? Operator.values()[index] : Operator.EQUALS;
        FieldType type = valueEditor == null ? FieldType.STRING : valueEditor.getFieldType();
        Object value = valueEditor == null ? null : valueEditor.getValue();
        Operator.ValueKind oldKind = operator.getValueKind();
        operator = chosen;
        // The editor is rebuilt when the value kind changes, and always for SIZE so that its
        // integer editor replaces any other editor. Otherwise the editor and its value are kept as
        // they are.
        if (oldKind != chosen.getValueKind() || chosen == Operator.SIZE) {
            createValueEditor(type, oldKind == Operator.ValueKind.NONE ? null : value);
        }
        callbacks.notifyChanged();
    }

    /**
     * Lays out the row and the builder again, once the pending events are processed.
     */
    void layoutLater() {
        if (isDisposed()) {
            return;
        }
        layout(true, true);
        // The row is laid out first, then its parent, then the whole builder through the
        // callbacks.
        getParent().layout(true, true);
        callbacks.updateLayout();
    }

    /**
     * Fills the row from a field dragged from the results: its path, and its type and value.
     */
    public void applyField(FieldNode node) {
        setFieldTextQuietly(node.getPath());
        // The dragged value is taken only for single-value operators and supported types;
        // otherwise only the path changes.
        if (valueEditor != null && operator.getValueKind() == Operator.ValueKind.SINGLE
                && DataTypeEditor.isSupportedType(node.getFieldType())) {
            valueEditor.setTypedValue(node.getFieldType(), node.getValue());
        }
        callbacks.notifyChanged();
        parentView.refresh();
    }

    private void setTypedValue(FieldType type, Object value) {
        if (valueEditor != null) {
            valueEditor.setTypedValue(type, value);
        }
    }

    // ------------------------------------------------------------------ accessors

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator op) {
        // The old kind, type and value are read before the operator changes. Unlike rebuildModel,
        // this never rebuilds for an unchanged kind, not even for SIZE, and it sends no change
        // notification.
        Operator.ValueKind oldKind = operator.getValueKind();
        FieldType type = valueEditor == null ? FieldType.STRING : valueEditor.getFieldType();
        Object value = valueEditor == null ? null : valueEditor.getValue();
        setOperatorSelection(op);
        if (oldKind != operator.getValueKind()) {
            createValueEditor(type, value);
        }
    }

    private void setOperatorSelection(Operator op) {
        operator = op == null ? Operator.EQUALS : op;
        operatorCombo.select(operator.ordinal());
    }

    /** Sets the field text (the array element placeholder inside an element match). */
    public void setLabelText(String text) {
        setFieldTextQuietly(text);
    }

    private void setFieldTextQuietly(String text) {
        updating = true;
        // try/finally resets the flag even if setText throws.
        try {
            fieldCombo.setText(text == null ? "" : text);
        } finally {
            updating = false;
        }
    }

    public String getFieldText() {
        return fieldCombo.getText();
    }

    public Object getValue() {
        return valueEditor == null ? null : valueEditor.getValue();
    }

    /**
     * Shows the value, with the type it has (e.g. a number read from a query).
     */
    public void setValue(Object value) {
        if (valueEditor == null) {
            return;
        }
        // A range is typed by its first element, so [1, 10] gets the type of 1.
        if (value instanceof Object[] range && valueEditor instanceof ValueRangeEditor) {
            valueEditor.setTypedValue(CommandBuilder.typeOf(range[0]), range);
            return;
        }
        FieldType type = value == null ? valueEditor.getFieldType() : CommandBuilder.typeOf(value);
        // Unsupported or NULL types keep the editor's current type, so setValue(null) leaves the
        // type as it is.
        if (!DataTypeEditor.isSupportedType(type) || type == FieldType.NULL) {
            type = valueEditor.getFieldType();
        }
        valueEditor.setTypedValue(type, value);
    }

    public void addFieldName(String name) {
        // add returns false for a duplicate, so a name already known isn't added to the combo
        // again.
        if (name != null && fieldNames.add(name)) {
            fieldCombo.add(name);
        }
    }

    /**
     * Lists the known field names again and turns the typing proposals on or off as set.
     */
    public void refreshOptions() {
        // The typed text is saved and put back around setItems, and both changes run with updating
        // set, so neither reports a change.
        String text = fieldCombo.getText();
        updating = true;
        try {
            fieldCombo.setItems(fieldNames.toArray(new String[0]));
            fieldCombo.setText(text);
        } finally {
            updating = false;
        }
        if (proposalAssist != null) {
            proposalAssist.release();
            proposalAssist = null;
        }
        QueryGroup root = findRootGroup();
        // Proposals are on when there is no root, or when the root's setting is TRUE; a null
        // setting turns them off.
        if (root == null || Boolean.TRUE.equals(root.getFieldNameProposals())) {
            proposalAssist = new ProposalAssist(fieldCombo, fieldNames.toArray(new String[0]));
        }
    }

    @Override
    public void refreshProposals() {
        // The names are rebuilt from the parent view, replacing earlier ones, including those
        // added through addFieldName.
        fieldNames.clear();
        for (String name : parentView.getFieldNames()) {
            fieldNames.add(name);
        }
        refreshOptions();
    }

    /** Puts the focus into the value editor (into the field when there is none). */
    public void focus() {
        if (valueEditor != null && !valueEditor.isDisposed()) {
            valueEditor.focusEditor();
        } else {
            fieldCombo.setFocus();
        }
    }

    /** Puts the focus into the empty field of a new row. */
    public void showEmpty() {
        fieldCombo.setFocus();
    }

    // ------------------------------------------------------------------ array element match

    public boolean hasElemMatch() {
        return elemMatch;
    }

    public void enableElemMatch() {
        elemMatch = true;
    }

    public void disableElemMatch() {
        elemMatch = false;
    }

    /** True when the row compares the array element itself (no field inside an element match). */
    public boolean isArrayElement() {
        String text = fieldCombo.getText().trim();
        // A blank field or the placeholder counts as the array element only inside an element
        // match.
        return elemMatch && (text.isEmpty() || ARRAY_ELEMENT.equals(text));
    }

    // ------------------------------------------------------------------ inclusion

    @Override
    public ColumnType getInclusion() {
        return includeOption.get();
    }

    @Override
    public void setIncluded(boolean included) {
        includeOption.set(included ? ColumnType.TRUE : ColumnType.FALSE);
        updateEnabledState();
    }

    /** Greys the inputs of an excluded row. */
    void updateEnabledState() {
        // Only FALSE disables the inputs; any other inclusion value keeps them enabled.
        boolean enabled = getInclusion() != ColumnType.FALSE;
        fieldCombo.setEnabled(enabled);
        operatorCombo.setEnabled(enabled);
        if (valueEditor != null && !valueEditor.isDisposed()) {
            valueEditor.setEnabled(enabled);
        }
    }

    @Override
    protected boolean isInvalid() {
        // A row without an editor, with a disposed editor or excluded from the query never counts
        // as invalid.
        if (valueEditor == null || valueEditor.isDisposed() || getInclusion() == ColumnType.FALSE) {
            return false;
        }
        return valueEditor instanceof ValueEditor editor ? editor.hasErrors() : valueEditor.isInvalid();
    }

    // ------------------------------------------------------------------ query

    @Override
    public String getPath() {
        // A text search always uses the $text key, whatever field is entered; an array-element row
        // has no path.
        if (operator == Operator.TEXT_SEARCH) {
            return "$text";
        }
        return isArrayElement() ? null : fieldCombo.getText().trim();
    }

    /**
     * A row without a field gives nothing to the query, except a text search (which needs no field)
     * and a row comparing the array element inside an element match.
     */
    @Override
    public boolean isEmpty() {
        if (operator == Operator.TEXT_SEARCH) {
            return valueEditor == null || String.valueOf(valueEditor.getValue()).isBlank();
        }
        if (isArrayElement()) {
            return false;
        }
        return fieldCombo.getText().trim().isEmpty();
    }

    @Override
    public String toQuery() {
        // The text search editor builds its whole entry itself.
        if (operator == Operator.TEXT_SEARCH && valueEditor instanceof TextSearchEditor search) {
            return search.toQueryString();
        }
        String condition = conditionText();
        if (isArrayElement()) {
            return condition;
        }
        String key = QueryFormat.quote(fieldCombo.getText().trim());
        // && binds tighter than ||, so this covers EQUALS and every text match except
        // NOT_CONTAINS. A field name with CONTAINS gives name: regex, while NOT_CONTAINS gives
        // name: { $not: regex }.
        if (operator == Operator.EQUALS || operator.isTextMatch() && operator != Operator.NOT_CONTAINS) {
            return key + ": " + condition;
        }
        return key + ": { " + condition + " }";
    }

    /**
     * The comparison without the field: the plain value for equality and text matches (as
     * element conditions they get $eq or $regex), the operator with its value for the rest.
     */
    private String conditionText() {
        Object value = getValue();
        boolean element = isArrayElement();
        switch (operator) {
            case EQUALS:
                // A row for the array element has no key, so its equality needs an explicit $eq;
                // with a key, field: value already means equality.
                return element ? "$eq: " + QueryFormat.value(value) : QueryFormat.value(value);
            case BETWEEN: {
                ValueRangeEditor range = (ValueRangeEditor) valueEditor;
                // Both bounds are inclusive: the lower value goes to $gte and the upper to $lte.
                return "$gte: " + QueryFormat.value(range.getNode().getValue())
                        + ", $lte: " + QueryFormat.value(range.getToNode().getValue());
            }
            case CONTAINS:
            case STARTS_WITH:
            case ENDS_WITH: {
                String regex = textRegex();
                return element ? "$regex: " + regex : regex;
            }
            case NOT_CONTAINS:
                return "$not: " + textRegex();
            case EXISTS:
                return "$exists: true";
            case NOT_EXISTS:
                return "$exists: false";
            default:
                // Other operators write their Mongo operator followed by the formatted value.
                return operator.getMongoOperator() + ": " + QueryFormat.value(value);
        }
    }

    private String textRegex() {
        ValueEditor editor = (ValueEditor) valueEditor;
        Object value = editor.getValue();
        // A null value becomes an empty pattern; case and whole-match options come from the
        // editor.
        return QueryFormat.regex(value == null ? "" : String.valueOf(value), operator,
                editor.isIgnoreCase(), editor.isMatchWhole());
    }

    // ------------------------------------------------------------------ state

    /** The row's state as a map, for its group's saved members. */
    Map toState(QueryState groupState) {
        return saveState().toMap();
    }

    @Override
    public TabDescriptorBase saveState() {
        FieldRuleDescriptor state = new FieldRuleDescriptor();
        state.put("field", fieldCombo.getText());
        state.put("searchOperator", operator.name());
        state.put("included", getInclusion() != ColumnType.FALSE);
        // TEXT editors are saved as plain text with the STRING type id plus their option flags.
        // Any other editor saves its own state under valueEditor. An operator without a value
        // saves nothing for the value.
        if (valueEditor instanceof ValueEditor editor && operator.getValueKind() == Operator.ValueKind.TEXT) {
            state.put("value.type", FieldType.STRING.getMongoTypeId());
            state.put("value.text", FORMATTER.editText(editor.getValue()));
            state.put("ignoreCase", editor.isIgnoreCase());
            state.put("matchWhole", editor.isMatchWhole());
        } else if (valueEditor != null) {
            TabDescriptorBase editorState = valueEditor.getState();
            if (editorState != null) {
                state.put("valueEditor", editorState.toMap());
            }
        }
        return state;
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // The null check covers calls made before the constructor has created the row's widgets.
        if (treeContainer != null && !treeContainer.isDisposed()) {
            treeContainer.setBackground(getBackground());
            moveIcon.setBackground(getBackground());
            includeOption.setBackground(getBackground());
            actions.setBackground(getBackground());
        }
    }

    @Override
    public void dispose() {
        // The proposal helper is released before the row's widgets are disposed.
        if (proposalAssist != null) {
            proposalAssist.release();
        }
        super.dispose();
    }
}
