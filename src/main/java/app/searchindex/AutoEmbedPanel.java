/*
 * Composite holding a variable list of auto-embed field rows. Each row's main controls sit in a
 * four-column grid under a header, and its per-row settings sit in the advanced settings section.
 * The add button and each row's remove button change the row list, renumber the rows, refresh the
 * scrolling parent and call onChange. buildModel, setFieldNames, setEditable and applyMessage all
 * walk the row list in order, so that list is the single source of the current rows.
 */
package app.searchindex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.search.index.model.PositionedError;
import app.search.index.model.VectorSearchDefinition;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/** Auto-embed panel: source fields, embedding config and advanced settings. */
final class AutoEmbedPanel extends Composite {
  private final FormFieldFactory dataSource;
  private final Runnable onChange;
  private final Composite fieldsContainer;
  private final Composite advancedSettingsPanel;
  private final ToolItem addButton;
  /**
   * Kept in display order; a row's position here is the index that validation messages refer to.
   */
  private final List<AutoEmbedFieldRow> fieldRows = new ArrayList<>();
  /**
   * Last names passed to setFieldNames, kept so rows added later get them too.
   */
  private List<String> fieldNames = List.of();

  AutoEmbedPanel(Composite parent, FormFieldFactory dataSource, Runnable onChange) {
    super(parent, SWT.NONE);
    this.dataSource = dataSource;
    this.onChange = onChange;
    setLayout(GridLayoutBuilder.create().spacing(0, 12).build());

    var fieldsSection = new CollapsibleSection(this, SectionKind.AUTO_EMBED_FIELDS);
    fieldsSection.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    fieldsContainer = createTextPathHeader(fieldsSection.getContent());
    var bar = (ToolBar) WidgetFactory2.INSTANCE.createToolBar(fieldsSection.getActions());
    addButton = new ToolItem(bar, SWT.PUSH);
    addButton.setImage(IconRegistry.getIcon(IconKey.Add));
    addButton.setText("Add autoEmbed field");
    addButton.addListener(SWT.Selection, event -> {
      addRow();
      FormLayouts.refreshScrollParent(this);
      onChange.run();
    });

    var advanced = new CollapsibleSection(this, SectionKind.ADVANCED_SETTINGS);
    advanced.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    advanced.addToggle(false);
    advancedSettingsPanel = advanced.getContent();

    // Runs last because addRow needs fieldsContainer and advancedSettingsPanel to be set; the
    // panel always starts with one row.
    addRow();
  }

  VectorSearchDefinition buildModel(String filterFieldsText, List<String> fieldNamesText) {
    // Configs are collected in row order.
    var configs = fieldRows.stream().map(AutoEmbedFieldRow::toConfig).toList();
    return new VectorSearchDefinition(filterFieldsText, configs, fieldNamesText);
  }

  void setFieldNames(List<String> fieldNames) {
    this.fieldNames = fieldNames;
    fieldRows.forEach(row -> row.setFieldNames(fieldNames));
  }

  void setEditable(boolean editable) {
    if (SwtUtils.isDisposed(this)) return;
    fieldRows.forEach(row -> row.setEditable(editable));
    addButton.setEnabled(editable);
  }

  void applyMessage(PositionedError message, boolean showHints) {
    for (int index = 0; index < fieldRows.size(); index++) {
      // Only the row whose position equals the message index gets the message, and every other row
      // gets null; a message with index 1 reaches the second row.
      var rowMessage = message != null && message.getIndex() == index ? message : null;
      fieldRows.get(index).applyMessage(rowMessage, showHints);
    }
  }

  private static Composite createTextPathHeader(Composite parent) {
    var header = new Composite(parent, SWT.NONE);
    // The column count is shared with AutoEmbedFieldRow, so each row's four controls line up under
    // these four headers.
    header.setLayout(GridLayoutBuilder.create().numColumns(AutoEmbedFieldRow.COLUMN_COUNT).spacing(10, 8).build());
    header.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    FormLayouts.createRequiredLabelRow(header, "Text path");
    new Label(header, SWT.NONE).setText("Embedding model");
    new Label(header, SWT.NONE).setText("Modality");
    // Remove button column
    new Label(header, SWT.NONE);
    return header;
  }

  private AutoEmbedFieldRow addRow() {
    var row = new AutoEmbedFieldRow(fieldsContainer, advancedSettingsPanel, dataSource, this::onRowRemoved);
    // Uses the stored names, so a row added after loading still gets suggestions.
    row.setFieldNames(fieldNames);
    fieldRows.add(row);
    renumberRows();
    return row;
  }

  private void onRowRemoved(AutoEmbedFieldRow row) {
    // The row must leave the list before renumbering, so the remaining count decides removability.
    removeRow(row);
    renumberRows();
    FormLayouts.refreshScrollParent(this);
    onChange.run();
  }

  private void removeRow(AutoEmbedFieldRow row) {
    fieldRows.remove(row);
    row.dispose();
  }

  private void renumberRows() {
    // With one row left, that row cannot be removed and its label is hidden; with two or more,
    // every row can be removed and rows are numbered from 1.
    var removable = fieldRows.size() > 1;
    for (int position = 0; position < fieldRows.size(); position++) {
      fieldRows.get(position).setPosition(position + 1, removable);
    }
  }
}
