/*
 * Builds the index-name and key-field section of an index editor and keeps it in step with an
 * IndexEditorModel. createControl must run first. It stores the model, builds the widgets and
 * registers a model listener that calls populate, which rebuilds the local fields list from the
 * model's key document. Add, remove and move change that list and then call write, which rebuilds
 * the key document in list order, stores it in the definition model and fires the change event.
 * The updating flag keeps the name listener from writing back into the model while the widgets are
 * being filled from it.
 */
package eldanex.gui.indexoptions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.eldanex.gui.index.support.IndexType;
import t3.eldanex.mongodb.ui.autocomplete.ComboAutoComplete;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The index name and the key fields of the index editor: a table of fields with their index type (ascending,
 * descending, text, 2d, 2dsphere, hashed) that can be added, removed and reordered; the order is the order of
 * the compound index.
 */
public class IndexFieldsOptions {

   /**
    * Set by createControl and read by every other method, so none of them may run before it.
    */
   private IndexEditorModel model;
   private Text nameText;
   private Combo fieldCombo;
   private Combo typeCombo;
   private TableViewer viewer;
   /**
    * Working copy of the key fields in index order. Each FieldNode has the field path as its name
    * and the index type's value as its value. populate rebuilds it and write stores it back.
    */
   private final List<FieldNode> fields = new ArrayList<>();
   /**
    * Null, like the combos and the move buttons, when the model is read-only, because those
    * widgets are only created for an editable model.
    */
   Button removeButton;
   private Button upButton;
   private Button downButton;
   /**
    * True while widgets are filled from the model. The name text's modify listener ignores changes
    * then, so a programmatic setText neither writes the name back nor fires a change.
    */
   private boolean updating;

   public Composite createControl(IndexEditorModel model, Composite parent) {
      this.model = model;
      // Held true for the whole build, so the first fill by populate is not taken as a user edit.
      // It is cleared at the end of the method.
      updating = true;
      Composite root = new Composite(parent, SWT.NONE);
      root.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 10).spacing(5, 5).numColumns(2).build());
      root.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());

      Label title = new Label(root, SWT.NONE);
      title.setText("Index fields");
      title.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
      title.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).build());

      new Label(root, SWT.NONE).setText("Index name:");
      nameText = new Text(root, SWT.BORDER);
      nameText.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      nameText.setMessage("(default: made of the fields and types)");
      nameText.setEditable(!model.isReadOnly());
      // Every change to the text is stored as the index name and fires a change, so the name
      // follows the text keystroke by keystroke.
      nameText.addModifyListener(e -> {
         if (!updating) {
            model.getDefinitionModel().setName(nameText.getText());
            model.fireIndexInfoChanged();
         }
      });

      // The entry row (field combo, type combo, add button) exists only for an editable model.
      if (!model.isReadOnly()) {
         Composite entry = new Composite(root, SWT.NONE);
         entry.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).build());
         entry.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, false).build());
         fieldCombo = new Combo(entry, SWT.DROP_DOWN);
         fieldCombo.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
         // The suggestions come from the sample document. The combo is not read-only, so a name
         // outside the list can still be typed.
         String[] names = fieldNames();
         fieldCombo.setItems(names);
         new ComboAutoComplete(fieldCombo, names);
         typeCombo = new Combo(entry, SWT.DROP_DOWN | SWT.READ_ONLY);
         // Only types the connected server supports are offered, in the order supportedBy returns
         // them. The first one is preselected, so the type combo always has a selection.
         for (IndexType type : IndexType.supportedBy(model.getServerConnection())) {
            typeCombo.add(type.getDescription());
         }
         typeCombo.select(0);
         Button addButton = new Button(entry, SWT.PUSH);
         addButton.setText("Add field");
         addButton.addListener(SWT.Selection, e -> addField());
      }

      Composite tableHolder = new Composite(root, SWT.NONE);
      // In read-only mode there is no button column, so the table spans both grid columns. The
      // height hint asks for 160 pixels.
      tableHolder.setLayoutData(GridDataBuilder.fillDefaults().span(model.isReadOnly() ? 2 : 1, 1).grab(true, true).hint(-1, 160).build());
      Table table = new Table(tableHolder, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
      table.setHeaderVisible(true);
      table.setLinesVisible(true);
      TableColumnLayout columns = new TableColumnLayout();
      tableHolder.setLayout(columns);
      viewer = new TableViewer(table);
      viewer.setContentProvider(ArrayContentProvider.getInstance());
      TableViewerColumn nameColumn = new TableViewerColumn(viewer, SWT.NONE);
      nameColumn.getColumn().setText("Field");
      nameColumn.setLabelProvider(new ColumnLabelProvider() {
         @Override
         public String getText(Object element) {
            return ((FieldNode) element).getName();
         }
      });
      // The TableColumn is created first. A second TableViewerColumn then wraps that same column
      // to attach the type label provider.
      TableColumn typeColumn = new TableViewerColumn(viewer, SWT.NONE).getColumn();
      typeColumn.setText("Type");
      new TableViewerColumn(viewer, typeColumn).setLabelProvider(new IndexTypeLabelProvider(this, model));
      // Weights 3 and 2 split the width between the field and type columns. For example, a 500
      // pixel table gives 300 and 200 pixels.
      columns.setColumnData(nameColumn.getColumn(), new ColumnWeightData(3));
      columns.setColumnData(typeColumn, new ColumnWeightData(2));

      if (!model.isReadOnly()) {
         Composite buttons = new Composite(root, SWT.NONE);
         buttons.setLayout(GridLayoutBuilder.fillDefaults().build());
         buttons.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.BEGINNING).build());
         removeButton = button(buttons, "Remove", this::removeSelected);
         upButton = button(buttons, "Move up", () -> move(-1));
         downButton = button(buttons, "Move down", () -> move(1));
         // RemoveButtonUpdater and updateMoveButtons both run on every change of the table
         // selection.
         table.addSelectionListener(new RemoveButtonUpdater(this, model));
         table.addListener(SWT.Selection, e -> updateMoveButtons());
      }

      // Fills the table before the model listener is attached. The listener is never removed in
      // this class, so it checks that the table still exists before refreshing.
      populate();
      model.addListener(item -> {
         if (!SwtUtils.isDisposed(table)) {
            populate();
         }
      });
      updating = false;
      return root;
   }

   /**
    * Creates a push button that starts disabled. updateMoveButtons enables it once a row is
    * selected.
    */
   private Button button(Composite parent, String text, Runnable action) {
      Button button = new Button(parent, SWT.PUSH);
      button.setText(text);
      button.setLayoutData(GridDataBuilder.fillDefaults().build());
      button.setEnabled(false);
      button.addListener(SWT.Selection, e -> action.run());
      return button;
   }

   /** The field names of the collection's sample document, to choose from. */
   private String[] fieldNames() {
      List<String> names = new ArrayList<>();
      // Without a sample document the combo gets no suggestions.
      if (model.getIndexDocument() != null) {
         // Each path is kept once, in the order getFieldNodes yields it. Null and empty paths are
         // skipped.
         for (FieldNode field : model.getIndexDocument().getFieldNodes(true)) {
            String path = field.getPath();
            // elements of arrays are indexed through the array's own path
            if (!field.isChildOfArray() && path != null && !path.isEmpty() && !names.contains(path)) {
               names.add(path);
            }
         }
      }
      return names.toArray(String[]::new);
   }

   /** Shows the model's key fields again (after an edit elsewhere, e.g. the JSON view). */
   public void populate() {
      // Restores the earlier flag instead of clearing it, so a populate run inside createControl
      // leaves updating true until createControl ends.
      boolean wasUpdating = updating;
      updating = true;
      fields.clear();
      // Each key of the model's key document becomes one row, named after the key and holding the
      // key's value. FieldType.STRING is only the node type passed in.
      model.getDefinitionModel().getKeys().forEach((name, value) -> fields.add(new FieldNode(name, FieldType.STRING, value)));
      viewer.setInput(fields);
      viewer.refresh();
      String name = model.getDefinitionModel().getName();
      // A null name is shown as empty text. The text is replaced only when it differs from the
      // model's name.
      if (!nameText.getText().equals(name == null ? "" : name)) {
         nameText.setText(name == null ? "" : name);
      }
      updating = wasUpdating;
      // The rows are new FieldNode objects, so the button states are recomputed from whatever
      // selection remains.
      updateMoveButtons();
   }

   private void addField() {
      // Nothing happens when the trimmed name is empty or the type description is not recognised.
      // A name already in the table is refused with a warning, so each field appears once in the
      // key document.
      String name = fieldCombo.getText().trim();
      IndexType type = IndexType.fromDescription(typeCombo.getText());
      if (name.isEmpty() || type == null) {
         return;
      }
      if (fields.stream().anyMatch(field -> field.getName().equals(name))) {
         MessageDialogs.showWarningMessage(fieldCombo.getShell(), "Add field", "The index already has the field \"" + name + "\".");
         return;
      }
      // The field is appended, so it becomes the last key of the compound index. The combo is then
      // cleared for the next entry.
      fields.add(new FieldNode(name, FieldType.STRING, type.getValue()));
      fieldCombo.setText("");
      write();
   }

   /** The selected field, or null. */
   FieldNode getSelectedItem() {
      Object selected = viewer.getStructuredSelection().getFirstElement();
      return selected instanceof FieldNode field ? field : null;
   }

   private void removeSelected() {
      FieldNode selected = getSelectedItem();
      if (selected != null) {
         fields.remove(selected);
         write();
      }
   }

   private void move(int step) {
      FieldNode selected = getSelectedItem();
      // Example: fields [a, b, c], b selected, step -1. index is 1 and target is 0, so b is
      // removed and reinserted at 0, giving [b, a, c]. With nothing selected, indexOf(null) gives
      // -1 and the guard below returns.
      int index = fields.indexOf(selected);
      int target = index + step;
      if (selected == null || target < 0 || target >= fields.size()) {
         return;
      }
      fields.remove(index);
      fields.add(target, selected);
      write();
      // write refreshes the viewer, so the moved node is selected again explicitly and the buttons
      // follow its new position.
      viewer.setSelection(new StructuredSelection(selected));
      updateMoveButtons();
   }

   private void updateMoveButtons() {
      if (SwtUtils.isDisposed(upButton)) {
         return;
      }
      FieldNode selected = getSelectedItem();
      // Up needs a row above and down a row below. With three fields and index 2, only up and
      // remove are enabled. With no selection, all three are disabled.
      int index = selected == null ? -1 : fields.indexOf(selected);
      upButton.setEnabled(index > 0);
      downButton.setEnabled(index >= 0 && index < fields.size() - 1);
      removeButton.setEnabled(index >= 0);
   }

   /** Writes the fields, in table order, into the model's key document. */
   private void write() {
      // Document keeps insertion order, so the keys are written in table order. The table is
      // refreshed before the model announces the change.
      Document keys = new Document();
      fields.forEach(field -> keys.put(field.getName(), field.getValue()));
      model.getDefinitionModel().setKeys(keys);
      viewer.refresh();
      model.fireIndexInfoChanged();
   }
}
