/*
 * Builds and drives the text-index options panel: a version combo, a default-language combo, a
 * language-override field, and a table of per-field weights with a row for adding new ones.
 * createControl must run first; it wires listeners that call writeTo, which copies the combos,
 * override text and table rows into the IndexDefinitionModel and fires a change event. populate
 * does the reverse, copying the model into the widgets. The shared updating flag makes writeTo do
 * nothing while widgets are being filled from code. In read-only mode editing, drag-and-drop and
 * the context menu are never attached, and populate removes the add row.
 */
package eldanex.gui.indexoptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.index.editing.WeightEditingSupport;
import t3.eldanex.gui.index.language.TextLanguage;
import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.eldanex.mongodb.ui.autocomplete.ComboAutoComplete;
import app.utils.ListUtils;
import t3.utils.connman.version.MongoServerVersion;
import app.utils.docsview.CellFocusRenderer;
import app.utils.docsview.EditableTableViewer;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.gui.EditorActivationStrategy;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

public class TextIndexOptions {

	@SuppressWarnings("unused")
	private static final String SHUFFLE_MARKER = "$3T_shuffle$";

	/**
	 * Shown at index 0 of both the version and language combos; when chosen, writeTo stores a null
	 * language and version 0.
	 */
	private static final String DEFAULT_LANGUAGE_LABEL = "(default)";

	/**
	 * True while createControl or populate set widgets from code; writeTo returns at once while it
	 * is set, so listeners fired by those changes cannot write half-filled state back to the
	 * model.
	 */
	private boolean updating;

	private IndexEditorModel model;

	private Combo versionCombo;

	private Combo languageCombo;

	private Text languageOverrideText;

	/**
	 * Editable combo in the add row; refreshFieldNames sets its items to the document's field
	 * names minus those already in the table.
	 */
	Combo fieldNameCombo;

	private Composite weightsComposite;

	/**
	 * Each row's data is a FieldNode holding the field name and its weight; the row order is the
	 * order written to the model as weights.
	 */
	Table fieldWeightsTable;
	EditableTableViewer fieldWeightsViewer;

	Composite rootComposite;

	/**
	 * Weight for the next field to add; it goes back to "1" after each add.
	 */
	Text weightText;

	public TextIndexOptions() {
		updating = false;
		fieldNames = new ArrayList<>();
	}

	/**
	 * Field names read from the index document once in createControl; refreshFieldNames filters
	 * the combo from this list but never changes the list itself.
	 */
	private List<String> fieldNames;

	/**
	 * Direction codes for reorderFields: UP calls ListUtils.moveBefore and DOWN calls moveAfter;
	 * any other value leaves the order unchanged.
	 */
	static int DIRECTION_UP = 1;
	static int DIRECTION_DOWN = 2;

	public Composite createControl(final IndexEditorModel model_, Composite parent) {
		// Held true for the whole build so that writeTo stays inert while populate fills the
		// widgets, for example through the override field's setText.
		updating = true;
		this.model = model_;

		rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 10).spacing(5, 5).build());
		rootComposite.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).build());

		Composite optionComposite = new Composite(rootComposite, SWT.NONE);
		optionComposite.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).build());
		optionComposite.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).build());

		Label titleLabel = new Label(optionComposite, SWT.NONE);
		titleLabel.setLayoutData(GridDataBuilder.fillDefaults().span(3, 1).build());
		titleLabel.setText("Text options");
		titleLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

		Label indexVersionLabel = new Label(optionComposite, SWT.NONE);
		indexVersionLabel.setLayoutData(GridDataBuilder.fillDefaults().minSize(25, SWT.DEFAULT).build());
		indexVersionLabel.setText("Index version:");

		versionCombo = new Combo(optionComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		versionCombo.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).build());
		// A combo index equals its version number: 0 is the default label, then "1", "2" and, on
		// servers at 3.2 or later, "3"; writeTo and populate both rely on that match.
		versionCombo.setItems(new String[] { DEFAULT_LANGUAGE_LABEL, "1", "2", });
		if (model.getServerConnection().isAtLeast(MongoServerVersion.of(3, 2))) {
			versionCombo.add("3");
		}
		versionCombo.select(0);
		versionCombo.addSelectionListener(new VersionSelectionListener(this, model));
		SwtUtils.addHelpHint(optionComposite,
				"You can specify the version of your text index here.\n\n" + "MongoDB 3.2 introduced version 3.",
				400);

		Label languageLabel = new Label(optionComposite, SWT.NONE);
		languageLabel.setLayoutData(GridDataBuilder.fillDefaults().minSize(25, SWT.DEFAULT).build());
		languageLabel.setText("Default language:");

		languageCombo = new Combo(optionComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		languageCombo.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).build());

		// The default label takes position 0, so the TextLanguage entries start at index 1.
		languageCombo.add(DEFAULT_LANGUAGE_LABEL);
		languageCombo.select(0);
		for (TextLanguage lang : TextLanguage.values()) {
			languageCombo.add(lang.getFullText());
		}
		languageCombo.select(0);
		languageCombo.addSelectionListener(new LanguageSelectionListener(this, model));

		SwtUtils.addHelpHint(optionComposite,
				"The default language for the indexed data is English.\n\n"
						+ "To specify a different language, choose from these available languages.",
				400);

		Label languageOverrideLabel_ = new Label(optionComposite, SWT.NONE);
		languageOverrideLabel_.setLayoutData(GridDataBuilder.fillDefaults().minSize(25, SWT.DEFAULT).build());
		languageOverrideLabel_.setText("Language override:");

		languageOverrideText = new Text(optionComposite, SWT.BORDER);
		languageOverrideText.setLayoutData(GridDataBuilder.fillDefaults().align(4, SWT.CENTER).grab(true, false).build());
		// Every edit of the override writes the model, except edits made from code while updating
		// is set.
		languageOverrideText.addModifyListener((event) -> {
			if (!updating) {
				writeTo(model.getDefinitionModel());
			}
		});
		SwtUtils.addHelpHint(optionComposite,
				"To use a field with a name other than \"language\" to specify the Language for a document, you can specify a "
						+ "language override when creating the index.",
				400);

		Composite fieldWeightsGroup = new Composite(rootComposite, SWT.NONE);
		fieldWeightsGroup.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, true).span(3, 1).build());
		fieldWeightsGroup.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).build());

		Label fieldWeightsLabel = new Label(fieldWeightsGroup, SWT.NONE);
		fieldWeightsLabel.setLayoutData(GridDataBuilder.fillDefaults().span(4, 1).build());
		fieldWeightsLabel.setText("Field weights");
		fieldWeightsLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

		weightsComposite = new Composite(fieldWeightsGroup, SWT.NONE);
		weightsComposite.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).span(4, 1).build());
		weightsComposite.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).build());

		fieldNameCombo = new Combo(weightsComposite, SWT.DROP_DOWN);
		fieldNameCombo.setLayoutData(GridDataBuilder.fillDefaults().align(4, SWT.CENTER).grab(true, false).build());

		// Non-recursive field list of the index document; the same array then feeds both the
		// autocomplete and the combo items.
		model.getIndexDocument().getFieldNodes(false).forEach((d) -> {
			fieldNames.add(d.getName());
		});
		new ComboAutoComplete(fieldNameCombo, fieldNames.toArray(size -> new String[size]));
		fieldNameCombo.setItems(fieldNames.toArray(size -> new String[size]));

		weightText = new Text(weightsComposite, SWT.BORDER);
		weightText.setLayoutData(
				GridDataBuilder.fillDefaults().align(4, SWT.CENTER).hint(50, SWT.DEFAULT).grab(false, false).build());
		weightText.setText("1");

		SwtUtils.addHelpHint(weightsComposite,
				"For a text index, the weight of an indexed field denotes the significance of the field "
						+ "relative to the other indexed fields.\n\n" + "The default weight is 1 for the indexed fields.\n\n"
						+ "WARNING\nChoose the weights carefully in order to prevent the need to reindex.",
				400);

		ToolBar fieldWeightActionsToolbar = (ToolBar) WidgetFactory2.TOOL_BAR.create(weightsComposite);
		fieldWeightActionsToolbar.setLayoutData(GridDataBuilder.fillDefaults().build());
		fieldWeightActionsToolbar.setLayout(GridLayoutBuilder.fillDefaults().build());

		ToolItem fieldWeightAddItem = new ToolItem(fieldWeightActionsToolbar, SWT.PUSH);
		fieldWeightAddItem.setText("Add weight");
		fieldWeightAddItem.setImage(IconRegistry.getImage(IconKey.Add));
		fieldWeightAddItem.addSelectionListener(new FieldWeightAddListener(this));

		ToolItem fieldWeightRemoveItem = new ToolItem(fieldWeightActionsToolbar, SWT.PUSH);
		fieldWeightRemoveItem.setText("Remove weight");
		// Starts disabled because the table has no selection yet; the table's selection listener
		// below receives this item.
		fieldWeightRemoveItem.setEnabled(false);
		fieldWeightRemoveItem.setImage(IconRegistry.getImage(IconKey.Delete));
		fieldWeightRemoveItem.addSelectionListener(new ApplyToolItemListener(this, fieldWeightRemoveItem, model));

		Composite fieldWeightsTableComposite = new Composite(fieldWeightsGroup, SWT.NONE);
		fieldWeightsTableComposite.setLayoutData(
				GridDataBuilder.swtDefaults().span(4, 1).align(4, 4).grab(true, true).build());

		fieldWeightsTable = (Table) WidgetFactory2.TABLE.create(fieldWeightsTableComposite);
		fieldWeightsTable.setLayout(GridLayoutBuilder.fillDefaults().build());
		fieldWeightsTable.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).build());

		fieldWeightsTable.addSelectionListener(new ToolItemEnabler(this, fieldWeightRemoveItem));
		// The context menu is attached only when the model is editable.
		if (!model.isReadOnly()) {
			fieldWeightsTable.addMenuDetectListener(new FieldMenuDetectListener(this));
		}

		TableColumn fieldNameTableColumn = new TableColumn(fieldWeightsTable, SWT.NONE);
		fieldNameTableColumn.setText("Field name");

		TableColumn fieldWeightTableColumn = new TableColumn(fieldWeightsTable, SWT.NONE);
		fieldWeightTableColumn.setText("Field weight");

		TableColumnLayout fieldWeightsTableComposite_layout = new TableColumnLayout();

		fieldWeightsTableComposite_layout.setColumnData(fieldNameTableColumn, new ColumnWeightData(1));
		fieldWeightsTableComposite_layout.setColumnData(fieldWeightTableColumn, new ColumnWeightData(1));
		fieldWeightsTableComposite.setLayout(fieldWeightsTableComposite_layout);

		fieldWeightsViewer = new EditableTableViewer(fieldWeightsTable);
		// Rows can be dragged to a new position, as a move carried by text transfer, only when the
		// model is editable; the drop adapter gets the viewer and the model.
		if (!model.isReadOnly()) {
			int delegateDnD = DND.DROP_MOVE;
			Transfer[] operations = new Transfer[] { TextTransfer.getInstance() };
			fieldWeightsViewer.addDragSupport(delegateDnD, operations, new FieldDragSource(this));
			fieldWeightsViewer.addDropSupport(delegateDnD, operations,
					new FieldDropAdapter(this, fieldWeightsViewer, model));
		}

		TableViewerColumn fieldNameTableViewerColumn = new TableViewerColumn(fieldWeightsViewer,
				fieldNameTableColumn);
		TableViewerColumn fieldWeightTableViewerColumn = new TableViewerColumn(fieldWeightsViewer,
				fieldWeightTableColumn);
		fieldNameTableViewerColumn.setLabelProvider(new FieldNameLabelProvider(this));
		fieldWeightTableViewerColumn.setLabelProvider(new ValueLabelProvider(this));

		if (!model.isReadOnly()) {
			// Every committed weight edit writes the whole panel state back to the model.
			fieldWeightTableViewerColumn.setEditingSupport(new WeightEditingSupport(fieldWeightsViewer, (Void) -> {
				writeTo(model.getDefinitionModel());
			}));

			TableViewerFocusCellManager viewerFocusCellManager = new TableViewerFocusCellManager(fieldWeightsViewer,
					new CellFocusRenderer(fieldWeightsViewer));
			fieldWeightsViewer.setFocusCellManager(viewerFocusCellManager);

			EditorActivationStrategy editorActivationStrategy = new EditorActivationStrategy(fieldWeightsViewer);
			// Tab moves vertically between rows, and the keyboard can open the editor on the
			// focused cell.
			int feature = ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION;
			TableViewerEditor.create(fieldWeightsViewer, viewerFocusCellManager, editorActivationStrategy, feature);
		}

		// JFace needs the content provider before setInput; the input is the model's current
		// weights list, which populate sets again along with the other widgets.
		fieldWeightsViewer.setContentProvider(new ArrayContentProvider());
		fieldWeightsViewer.setInput(model.getDefinitionModel().getWeights());
		populate(model.getDefinitionModel());
		// In read-only mode populate has just disposed the add row, so there is no combo to
		// filter.
		if (!model.isReadOnly()) {
			refreshFieldNames();
		}

		// From here on, widget listeners may write the model.
		updating = false;

		return rootComposite;
	}

	/**
	 * Moves the row at index from next to the row at index to, then writes the new order. If
	 * either index is outside the table, nothing happens. The list is rebuilt from the row data,
	 * reordered by ListUtils, set as new viewer input, written with writeTo and announced with a
	 * forced change event. Example: rows [a, b, c] with from 2, to 0 and DIRECTION_UP call
	 * moveBefore(cols, c, a).
	 */
	final void reorderFields(int from, int to, int direction) {

		if (from < 0 || from >= fieldWeightsTable.getItemCount() || to < 0 || to >= fieldWeightsTable.getItemCount()) {
			return;
		}

		FieldNode fromEP = (FieldNode) fieldWeightsTable.getItem(from).getData();
		FieldNode toEP = (FieldNode) fieldWeightsTable.getItem(to).getData();

		List<FieldNode> cols = new ArrayList<FieldNode>();

		for (TableItem ti : fieldWeightsTable.getItems()) {
			cols.add((FieldNode) ti.getData());
		}

		if (TextIndexOptions.DIRECTION_UP == direction) {
			ListUtils.moveBefore(cols, fromEP, toEP);
		} else if (TextIndexOptions.DIRECTION_DOWN == direction) {
			ListUtils.moveAfter(cols, fromEP, toEP);
		}

		// Setting the input rebuilds the table rows, so collectFields inside writeTo reads the new
		// order.
		fieldWeightsViewer.setInput(cols);

		writeTo(model.getDefinitionModel());
		fieldWeightsViewer.refresh();
		model.fireIndexInfoChangedForced();

	}

	/**
	 * Copies the model into the widgets with updating set, so their listeners do not write back.
	 * Each part is skipped when its model value is null or its widget is disposed, leaving that
	 * widget as it was. A missing or disposed viewer stops the method before anything changes.
	 */
	public void populate(final IndexDefinitionModel indexDefinitionModel) {
		updating = true;
		if (isViewerGone(fieldWeightsViewer)) {
			return;
		}

		fieldWeightsViewer.setInput(indexDefinitionModel.getWeights());

		if (null != indexDefinitionModel.getDefaultLanguage() && !SwtUtils.isDisposed(languageCombo)) {
			String language = indexDefinitionModel.getDefaultLanguage();
			// The model holds the TextLanguage name while the combo shows its full text, so the
			// name is mapped and then looked up; a name with no TextLanguage leaves the selection
			// unchanged.
			TextLanguage tl = TextLanguage.getLanguageFromName(language);
			if (null != tl) {
				int index = languageCombo.indexOf(tl.getFullText());
				if (index >= 0 && index < languageCombo.getItemCount()) {
					languageCombo.select(index);
				}
			}
			// an unmapped "english" value is cleared from the model
			if (null == tl && "english".equals(language)) {
				indexDefinitionModel.setDefaultLanguage(null);
			}
		}
		if (null != indexDefinitionModel.getLanguageOverride() && !SwtUtils.isDisposed(languageOverrideText)) {
			String lang = indexDefinitionModel.getLanguageOverride();
			languageOverrideText.setText(lang);
		}
		if (null != indexDefinitionModel.getTextIndexVersion() && !SwtUtils.isDisposed(versionCombo)) {
			// The stored version doubles as the combo index, so version 2 selects the item "2"; a
			// version past the last item, such as 3 on a server below 3.2, keeps the current
			// selection.
			int i = indexDefinitionModel.getTextIndexVersion();
			if (i >= 0 && i < versionCombo.getItemCount()) {
				versionCombo.select(i);
			}
		}

		// Read-only mode disposes the add row and disables the option widgets, but only when every
		// widget involved is still alive.
		if (model.isReadOnly() && !SwtUtils.isDisposed(rootComposite) && !SwtUtils.isDisposed(weightsComposite)
				&& !SwtUtils.isDisposed(versionCombo) && !SwtUtils.isDisposed(languageCombo)
				&& !SwtUtils.isDisposed(languageOverrideText)) {
			weightsComposite.dispose();
			versionCombo.setEnabled(false);
			languageCombo.setEnabled(false);
			languageOverrideText.setEnabled(false);
		}
		updating = false;
	}

	/**
	 * Acts only when exactly one row carrying a FieldNode is selected.
	 */
	final void removeSelected() {
		TableItem ti = getSelectedItem();
		if (null == ti) {
			return;
		}

		int index = fieldWeightsTable.indexOf(ti);
		removeAt(index);
	}

	/**
	 * Finds the row by its displayed name; an unknown name does nothing.
	 */
	public void removeField(final String fieldName) {
		TableItem ti = findItem(fieldName);
		if (null != ti) {
			int index = fieldWeightsTable.indexOf(ti);
			removeAt(index);
		}
	}

	/**
	 * Removes only the table row; the model keeps the old weights until writeTo next reads the
	 * table.
	 */
	private void removeAt(int index) {
		if (index < 0 || index >= fieldWeightsTable.getItems().length) {
			return;
		}
		fieldWeightsTable.remove(index);
	}

	/**
	 * Returns null when the table is disposed, when no row or several rows are selected, or when
	 * the selected row carries no FieldNode.
	 */
	final TableItem getSelectedItem() {
		if (SwtUtils.isDisposed(fieldWeightsTable)) {
			return null;
		}
		TableItem tis[] = fieldWeightsTable.getSelection();
		if (null == tis || tis.length != 1 || !((tis[0].getData()) instanceof FieldNode)) {
			return null;
		}
		return tis[0];
	}

	/**
	 * Appends a weight row unless the table is disposed or a row with the same name already
	 * exists, then resets the add row and writes the model. The row's FieldNode stores the weight
	 * as an int number, and that node is what collectFields passes to the model.
	 */
	public void addField(final String fieldName, final int fieldWeight) {
		if (SwtUtils.isDisposed(fieldWeightsTable) || hasField(fieldName)) {
			return;
		}

		TableItem ti = new TableItem(fieldWeightsTable, SWT.NONE);
		ti.setText(0, fieldName);
		ti.setText(1, String.valueOf(fieldWeight));
		ti.setData(new FieldNode(fieldName, FieldType.NUMBER_INT, fieldWeight));

		// Shows the first offered name again, and the weight returns to its default of 1.
		fieldNameCombo.select(0);
		weightText.setText("1");

		writeTo(model.getDefinitionModel());
	}

	private boolean hasField(final String fieldName) {
		if (SwtUtils.isDisposed(fieldWeightsTable)) {
			return false;
		}
		TableItem existingItem = findItem(fieldName);
		return (null != existingItem);
	}

	/**
	 * Scans the rows in order and returns the first whose first column equals fieldName exactly,
	 * case included.
	 */
	private TableItem findItem(final String fieldName) {
		if (SwtUtils.isDisposed(fieldWeightsTable)) {
			return null;
		}
		for (TableItem ti : fieldWeightsTable.getItems()) {
			if (ti.getText(0).equals(fieldName)) {
				return ti;
			}
		}
		return null;
	}

	protected boolean isViewerGone(final EditableTableViewer viewer) {
		return (viewer == null || SwtUtils.isDisposed(viewer.getControl()));
	}

	/**
	 * Copies the panel state into the given definition model and fires a change event; does
	 * nothing while updating is set. Disposed widgets are skipped, so their model values stay as
	 * they were.
	 */
	public void writeTo(final IndexDefinitionModel indexDefinitionModel) {
		if (this.updating) {
			return;
		}

		if (!SwtUtils.isDisposed(languageCombo)) {
			String language = languageCombo.getText();
			// The default label clears the language; any other text is mapped back to its
			// TextLanguage name, and text that maps to no language also stores null.
			if (DEFAULT_LANGUAGE_LABEL.equals(language)) {
				indexDefinitionModel.setDefaultLanguage(null);
			} else {
				TextLanguage tl = TextLanguage.fromFullText(language);
				language = tl == null ? null : tl.name();
				indexDefinitionModel.setDefaultLanguage(language);
			}
		}
		if (!SwtUtils.isDisposed(languageOverrideText)) {
			// An empty field is stored as an empty string, not as null.
			indexDefinitionModel.setLanguageOverride(languageOverrideText.getText());
		}
		if (!SwtUtils.isDisposed(versionCombo)) {
			// The selection index is stored as the version: 0 for the default label, otherwise the
			// number shown.
			int i = versionCombo.getSelectionIndex();
			indexDefinitionModel.setTextIndexVersion(i);
		}
		if (!SwtUtils.isDisposed(fieldWeightsTable)) {
			List<FieldNode> flds = collectFields();
			indexDefinitionModel.setWeights(flds);
		}
		model.fireIndexInfoChanged();
	}

	/**
	 * Gathers row data in table order and skips rows without a FieldNode; a disposed table yields
	 * an empty list.
	 */
	private List<FieldNode> collectFields() {
		List<FieldNode> flds = new LinkedList<FieldNode>();
		if (SwtUtils.isDisposed(fieldWeightsTable)) {
			return flds;
		}
		for (TableItem ti : fieldWeightsTable.getItems()) {
			if (ti.getData() instanceof FieldNode) {
				flds.add((FieldNode) ti.getData());
			}
		}
		return flds;
	}

	/**
	 * Resets the combo to every document field name, then removes names already in the table, so
	 * only fields without a weight are offered. Example: field names [a, b, c] with a row for b
	 * leave [a, c] in the combo.
	 */
	final void refreshFieldNames() {
		if (SwtUtils.isDisposed(fieldNameCombo)) {
			return;
		}
		if (SwtUtils.isDisposed(fieldWeightsTable)) {
			return;
		}

		TableItem[] tableItems = fieldWeightsTable.getItems();

		fieldNameCombo.setItems(this.fieldNames.toArray(size -> new String[size]));

		for (TableItem ti : tableItems) {
			FieldNode fn = (FieldNode) ti.getData();
			if (StringUtils.isNotBlank(fn.getName())) {
				// Combo.remove(String) throws IllegalArgumentException for an item it lacks, so
				// names that are not document fields, typed in by hand, are skipped.
				if (fieldNames.contains(fn.getName())) {
					fieldNameCombo.remove(fn.getName());
				}
			}
		}
	}

}
