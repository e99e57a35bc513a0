/*
 * The lower bound lives in the inherited node and editor. This class keeps a separate toNode and
 * toEditor for the upper bound and recreates them on every build. Edits in the upper editor are
 * validated, copied into toNode and reported through updateValue and callbacks.notifyChanged.
 * createState writes the field type's Mongo type id and both bounds into a
 * ValueRangeInputDescriptor, and the deserialization constructor restores them through setType and
 * the two editors.
 */
package app.utils;

import t3.eldanex.mongodb.querybuilder.QueryBuilderCallbacks;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.bson.TextExtractor;
import t3.utils.docsview.editing.EditorFactories;
import t3.eldanex.mongodb.querybuilder.EditorSupport;
import t3.eldanex.mongodb.querybuilder.FieldRow;
import t3.utils.docsview.field.editor.AbstractValueEditor;
import t3.utils.docsview.field.editor.BaseFieldEditor;
import t3.utils.docsview.field.editor.DocumentFieldChooser;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.eldanex.mongodb.querybuilder.ConfigTreeView;
import app.utils.gui.GuiColors;
import t3.utils.gui.theming.Theme;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Editor for a value range: the inherited value editor holds the lower value, a second editor,
 * separated by a "-" label, holds the upper value.
 */
public final class ValueRangeEditor extends ValueEditor
{
	private FieldNode              toNode;
	private AbstractValueEditor    toEditor;
	private Label                  separator;
	private boolean                hasError;

	private static final String TYPE_NAME = "ValueRangeInput";

	public static ValueRangeEditor create(Composite parent, ConfigTreeView rule, FieldType type, Object value, QueryBuilderCallbacks callbacks)
	{
		final ValueRangeEditor editor = new ValueRangeEditor(parent, rule, type, value, callbacks);
		editor.initialize();
		return editor;
	}

	public ValueRangeEditor(Composite parent, ConfigTreeView rule, FieldType type, Object value, QueryBuilderCallbacks callbacks)
	{
		super(parent, rule, type, value, callbacks);
	}

	/**
	 * Deserialization constructor
	 */
	ValueRangeEditor(ValueRangeInputDescriptor state, ComponentParams params)
	{
		// The editor is first built as a string with an empty value; setType then switches it to
		// the stored type before both bounds are loaded into their editors.
		this((Composite)params.get("parent"), (ConfigTreeView)params.get("owner"), FieldType.STRING, "", (QueryBuilderCallbacks)params.get("callbacks"));
		setType(state.getFieldType());
		fromEditor.setValue(state.getFrom());
		toEditor.setValue(state.getTo());
	}

	@Override
	protected void configureLayout()
	{
		setLayout(GridLayoutBuilder.create().numColumns(4).makeColumnsEqualWidth(false).spacing(5, 5).margins(0, 0).build());
	}

	@Override
	protected void build(FieldType type, Object value)
	{
		// An Object[] value supplies both bounds, so {1, 5} gives a range from 1 to 5; any other
		// value is used for both ends, so 3 gives 3 to 3.
		if (value instanceof Object[])
		{
			final Object[] values = (Object[])value;
			build(type, values[0], values[1]);
		}
		else
			build(type, value, value);
	}

	protected void build(FieldType type, Object from, Object to)
	{
		// An unsupported type falls back to a number range from 0.0 to 0.0, and the given bounds
		// are dropped.
		if (!supportedTypes.contains(type))
		{
			type = FieldType.NUMBER;
			from = 0.0;
			to   = 0.0;
		}

		// Remove previous components
		if (toEditor != null)
		{
			// The previous upper editor and separator are disposed and cleared, so a rebuild does
			// not leave a second set of widgets in the grid.
			toEditor.dispose();
			toEditor = null;
		}
		if (separator != null)
		{
			separator.dispose();
			separator = null;
		}

		// Get the default value if a null value is supplied
		if (from == null)
			from = new TextExtractor().defaultFor(type);
		// Each null bound is replaced separately by the type's default from TextExtractor.
		if (to == null)
			to = new TextExtractor().defaultFor(type);

		// Create the node for the upper value
		toNode = new FieldNode("", type, to);

		// toNode is replaced before the inherited build runs. The separator and upper editor are
		// created after it, so they follow the lower editor in the grid.
		super.build(type, from);

		// Add new components
		separator = new Label(this, SWT.NONE);
		separator.setText("-");
		separator.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());

		// An undefined type gets a string editor for the upper value.
		if (type == FieldType.UNDEFINED)
			toEditor = EditorFactories.defaultEditor(FieldType.STRING, this);
		else
			toEditor = EditorFactories.defaultEditor(type, this);
		toEditor.setValue(to);

		// The theme's primary background, falling back to the editor's own text background, is
		// captured here so that a valid edit can restore it after the error color was shown.
		final Color color = Theme.getColor("primary-background", toEditor.getText().getBackground());

		if (toEditor instanceof BaseFieldEditor)
		{
			final BaseFieldEditor baseEditor = (BaseFieldEditor)toEditor;
			// Validation runs deferred. An error message paints the text with the error color and
			// sets hasError, while a valid value clears hasError and is copied into toNode. Both
			// outcomes call updateValue and notify the callbacks.
			baseEditor.executeDeferred(() ->
			{
				if (baseEditor.getValue().getErrorMessage() != null)
				{
					baseEditor.getText().setBackground(GuiColors.getErrorColor());
					hasError = true;
				}
				else
				{
					baseEditor.getText().setBackground(color);
					toNode.setValue(baseEditor.getValue().getValue());
					hasError = false;
				}
				updateValue();
				callbacks.notifyChanged();
			});
			final ShortcutTable table = new ShortcutTable();
			// A key that matches ShortcutUtils.plainKeyMatcher in the upper text triggers
			// callbacks.reset.
			table.newBinding(ShortcutUtils.plainKeyMatcher()).setAction(callbacks::reset);
			baseEditor.getText().addKeyListener(KeyListeners.createKeyListener(table));
		}
		else if (toEditor instanceof DocumentFieldChooser)
		{
			final DocumentFieldChooser chooser = (DocumentFieldChooser)toEditor;
			// A field chooser has no validation step, so every modification copies its value
			// straight into toNode.
			chooser.addModifyListener(e ->
			{
				toNode.setValue(chooser.getValue().getValue());
				updateValue();
				callbacks.notifyChanged();
			});
		}

		// Set the layout data
		toEditor.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, true).build());

		// Bind the to editor
		EditorSupport.attachTree(toEditor.getText(), (FieldRow)rule);

		// applyBackground runs last because it sets the separator's and upper editor's backgrounds
		// without a null check, so both must already exist.
		applyBackground();
	}

	/**
	 * Rebuilds the display with the current node type and value
	 */
	@Override
	protected void rebuild()
	{
		build(node.getFieldType(), node.getValue(), toNode.getValue());
	}

	/**
	 * Sets the field type and converts the upper value to it
	 */
	@Override
	protected void setType(FieldType type)
	{
		// The upper value is converted from toNode's current type before super.setType runs; if
		// the conversion yields null, the new type's default is used instead.
		Object value = new TextExtractor().convert(toNode.getFieldType(), toNode.getValue(), type);
		if (value == null)
			value = new TextExtractor().defaultFor(type);

		super.setType(type);

		toEditor.setValue(value);
	}

	public FieldNode getToNode()
	{
		return toNode;
	}

	public AbstractValueEditor getToEditor()
	{
		return toEditor;
	}

	@Override
	void applyBackground()
	{
		super.applyBackground();
		separator.setBackground(getBackground());
		toEditor.setBackground(getBackground());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The upper editor is toggled only while it is not disposed; the lower editor is left to
		// super.setEnabled.
		if (!SwtUtils.isDisposed(toEditor))
			toEditor.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public boolean hasErrors()
	{
		// The range counts as having errors when the upper bound failed its last validation or
		// when the inherited editor reports errors.
		return hasError || super.hasErrors();
	}

	/* Persistence */

	public static String getSubordinateStateKey()
	{
		return "valueEditor";
	}

	public final ValueRangeInputDescriptor createState()
	{
		ValueRangeInputDescriptor state = new ValueRangeInputDescriptor();
		FieldNode fromNode = getNode();
		// The type is stored as its Mongo type id, which ValueRangeInputDescriptor.getFieldType
		// maps back through FieldType.fromMongoTypeId.
		state.put("input.type", fromNode.getFieldType().getMongoTypeId());
		state.put("input.from", fromNode.getValue());
		state.put("input.to",   toNode.getValue());
		return state;
	}

	@Override
	public TabDescriptorBase getState()
	{
		return createState();
	}
}
