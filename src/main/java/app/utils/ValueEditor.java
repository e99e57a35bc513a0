/*
 * Extends the query builder's value input so that a rule's value editor can be rebuilt for another
 * type, can show text-matching check boxes, and can save bound controls. create calls the
 * constructor and then initialize; a caller that uses the constructor directly must call
 * initialize itself. build copies the base's fieldNode and valueEditor into node, input and
 * fromEditor, which the other methods read. writeState writes the bound controls into a
 * TabDescriptorBase, and applyState reads them back from Persistable.current().
 */
package app.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.eldanex.mongodb.querybuilder.AbstractValueInput;
import t3.eldanex.mongodb.querybuilder.ConfigTreeView;
import t3.eldanex.mongodb.querybuilder.QueryBuilderCallbacks;
import t3.utils.docsview.field.editor.AbstractValueEditor;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Value editor of a query builder rule: a type button and an editor for the value, plus optional
 * "ignore case" and "whole value" options for the text matching operators. Subclasses add more
 * inputs (a range's upper value, text search options); their extra controls can be bound to keys
 * so that their values are saved and restored with the editor's state.
 */
public class ValueEditor extends AbstractValueInput {

    /** The rule the value belongs to. */
    protected final ConfigTreeView rule;
    /**
     * Notified whenever either text option check box changes.
     */
    protected final QueryBuilderCallbacks callbacks;
    /** The edited value, replaced when the type changes. */
    protected FieldNode node;
    /** The editor of the value (of the lower value for a range). */
    protected AbstractValueEditor input;
    /**
     * Set to the same editor as input each time build runs.
     */
    protected AbstractValueEditor fromEditor;

    /**
     * Keeps insertion order, so writeState and applyState visit controls in the order they were
     * bound; binding a key again replaces its control but keeps the original position.
     */
    private final Map<String, Control> boundControls = new LinkedHashMap<>();
    /**
     * Kept apart from the check boxes, so the values hold before showTextOptions creates the boxes
     * and after the boxes are disposed.
     */
    private boolean ignoreCase;
    private boolean matchWhole;
    private Composite textOptions;
    private Button ignoreCaseButton;
    private Button matchWholeButton;

    public static ValueEditor create(Composite parent, ConfigTreeView rule, FieldType type, Object value,
                                     QueryBuilderCallbacks callbacks) {
        ValueEditor editor = new ValueEditor(parent, rule, type, value, callbacks);
        editor.initialize();
        return editor;
    }

    public ValueEditor(Composite parent, ConfigTreeView rule, FieldType type, Object value,
                       QueryBuilderCallbacks callbacks) {
        // Set before the base constructor builds the editor, which already needs them.
        this.rule = rule;
        this.callbacks = callbacks;
        super(parent, rule, type, value, callbacks, null);
    }

    /**
     * Finishes construction: registers the editor's state with the session and applies colours.
     */
    public void initialize() {
        registerState();
        applyBackground();
    }

    @Override
    protected void initLayout() {
        // Delegates to configureLayout, which is the hook to override for a different grid.
        configureLayout();
    }

    /** Sets the editor's grid: type button and value editor by default. */
    protected void configureLayout() {
        // Two columns of unequal width: the type button and the value editor.
        setLayout(GridLayoutBuilder.create().numColumns(2).makeColumnsEqualWidth(false).spacing(5, 5).margins(0, 0).build());
    }

    @Override
    protected void setValue(FieldType type, Object value) {
        // Routes the base's setValue through build, so node, input and fromEditor follow every
        // type change.
        build(type, value);
    }

    /**
     * Builds the value editor for the type and shows the value in it.
     */
    protected void build(FieldType type, Object value) {
        // The base call replaces fieldNode and valueEditor first; the copies below must come after
        // it, or they would keep the old editor.
        super.setValue(type, value);
        node = fieldNode;
        input = valueEditor;
        fromEditor = valueEditor;
    }

    /** Rebuilds the editor with the current type and value. */
    protected void rebuild() {
        // Reads the node's current type and value, so an earlier build must have set node; a null
        // node throws here.
        build(node.getFieldType(), node.getValue());
    }

    /** Switches the value to the type, converting it where possible. */
    protected void setType(FieldType type) {
        changeType(type);
    }

    @Override
    protected void applyValue() {
        // Writes back only when the editor shows a value that differs from the node's, which
        // avoids a redundant setValue. It is skipped while the editor is missing or disposed, or
        // the node is null.
        if (input != null && !input.isDisposed() && node != null
                && !Objects.equals(input.getValue().getValue(), node.getValue())) {
            input.setValue(node.getValue());
        }
    }

    /** Takes the background of the rule for the editor and its inputs. */
    void applyBackground() {
        // The editor first takes the parent's colour; the inputs then copy the editor's colour, so
        // this order keeps all of them the same.
        if (getParent() != null) {
            setBackground(getParent().getBackground());
        }
        if (!SwtUtils.isDisposed(input)) {
            input.setBackground(getBackground());
        }
        if (!SwtUtils.isDisposed(textOptions)) {
            textOptions.setBackground(getBackground());
        }
    }

    /** Called after a value changed: shows it again. */
    protected void updateValue() {
        refreshDisplay();
    }

    public boolean hasErrors() {
        return isInvalid();
    }

    public FieldNode getNode() {
        return node;
    }

    // ---------------------------------------------------------------- text matching

    /** Shows the "ignore case" and "whole value" options used by the text matching operators. */
    public void showTextOptions() {
        // A second call returns early, so the check boxes are created at most once.
        if (textOptions != null) {
            return;
        }
        textOptions = new Composite(this, SWT.NONE);
        // Spans both columns, so the options sit on their own row below the type button and the
        // value editor.
        textOptions.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(2, 1).build());
        textOptions.setLayout(GridLayoutBuilder.create().numColumns(2).makeColumnsEqualWidth(false).spacing(5, 0).margins(0, 0).build());
        ignoreCaseButton = new Button(textOptions, SWT.CHECK);
        ignoreCaseButton.setText("ignore case");
        // Starts from the stored flags, so values set through setIgnoreCase or setMatchWhole
        // before the options appear show as checked.
        ignoreCaseButton.setSelection(ignoreCase);
        matchWholeButton = new Button(textOptions, SWT.CHECK);
        matchWholeButton.setText("whole value");
        matchWholeButton.setSelection(matchWhole);
        // One listener serves both boxes and reads both selections, so after either click both
        // flags match the boxes; the rule is then told of the change.
        SelectionAdapter listener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ignoreCase = ignoreCaseButton.getSelection();
                matchWhole = matchWholeButton.getSelection();
                callbacks.notifyChanged();
            }
        };
        ignoreCaseButton.addSelectionListener(listener);
        matchWholeButton.addSelectionListener(listener);
        // The new row takes the editor's background; layout(true, true) then lays out the editor
        // again so the added row shows.
        applyBackground();
        layout(true, true);
    }

    /** Puts the text into the value editor as a string value. */
    public void setText(String text) {
        // A missing node, or one that is not a string, is rebuilt as a string editor. Otherwise
        // the text goes into both the editor and the node, so the two agree.
        if (node == null || node.getFieldType() != FieldType.STRING) {
            build(FieldType.STRING, text);
        } else {
            input.setValue(text);
            node.setValue(text);
        }
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        // The flag is stored even when the box does not exist yet, and showTextOptions reads it
        // later.
        if (!SwtUtils.isDisposed(ignoreCaseButton)) {
            ignoreCaseButton.setSelection(ignoreCase);
        }
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setMatchWhole(boolean matchWhole) {
        this.matchWhole = matchWhole;
        // Same pattern as setIgnoreCase: the flag always changes, and the box only while it
        // exists.
        if (!SwtUtils.isDisposed(matchWholeButton)) {
            matchWholeButton.setSelection(matchWhole);
        }
    }

    public boolean isMatchWhole() {
        return matchWhole;
    }

    // ---------------------------------------------------------------- state of bound controls

    /** Saves the control's value under the key with the editor's state. */
    protected void bindControl(Control control, String key) {
        // Only records the pair; values move only when writeState or applyState runs.
        boundControls.put(key, control);
    }

    /** Writes the values of the bound controls into the state. */
    protected void writeState(TabDescriptorBase state) {
        // Disposed controls are skipped, which leaves any earlier value under their key. A button
        // stores its selection as a Boolean, and a combo or text field stores its text; other
        // control types are not written.
        boundControls.forEach((key, control) -> {
            if (SwtUtils.isDisposed(control)) {
                return;
            }
            if (control instanceof Button b) {
                state.put(key, b.getSelection());
            } else if (control instanceof Combo c) {
                state.put(key, c.getText());
            } else if (control instanceof Text t) {
                state.put(key, t.getText());
            }
        });
    }

    /**
     * Gives the bound controls the values of the state being restored (see
     * {@link Persistable#current()}); keys without a saved value leave their control as it is.
     */
    protected void applyState() {
        TabDescriptorBase state = Persistable.current();
        // No state is being restored, so every control keeps its value.
        if (state == null) {
            return;
        }
        boundControls.forEach((key, control) -> {
            Object value = state.get(key);
            if (value == null || SwtUtils.isDisposed(control)) {
                return;
            }
            if (control instanceof Button b) {
                // Only Boolean.TRUE checks the box; any other stored value, such as the string
                // "true", unchecks it.
                b.setSelection(Boolean.TRUE.equals(value));
            } else if (control instanceof Combo c) {
                // A stored text that is one of the combo's items selects that item; otherwise it
                // is set as the combo's text, e.g. "fr" missing from the list is set as is.
                int index = c.indexOf(String.valueOf(value));
                if (index >= 0) {
                    c.select(index);
                } else {
                    c.setText(String.valueOf(value));
                }
            } else if (control instanceof Text t) {
                t.setText(String.valueOf(value));
            }
        });
    }
}
