/*
 * Builds and manages the widgets for one auto-embed source field, split across two parents. Four
 * controls go into the shared fields grid: the field combo, the model combo, a read-only path text
 * and a remove toolbar. A labeled container with the dimensions, similarity and quantization
 * combos goes into the advanced settings area. The owner calls setPosition to number the row and
 * decide whether it can be removed, setFieldNames to offer suggestions and applyMessage to show
 * validation hints, and toConfig reads the selections back into an AutoEmbedField.
 */
package app.searchindex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.search.index.model.AutoEmbedField;
import t3.search.index.model.EmbeddingModels;
import app.search.index.model.PositionedError;
import app.search.index.model.Quantization;
import app.search.index.model.Similarity;
import app.search.index.model.ValidationField;
import app.search.index.model.VectorSearchDefinition;
import t3.eldanex.mongodb.ui.autocomplete.ComboAutoComplete;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/** Source path, embedding model and validation hints for one auto-embed field. */
final class AutoEmbedFieldRow {
  /**
   * Must match the number of controls the constructor adds to the fields parent (field, model,
   * path text, remove toolbar), since the header grid uses it as its column count.
   */
  static final int COLUMN_COUNT = 4;

  /**
   * First entry of the dimensions and similarity combos; selecting it yields null, so that value
   * is left unset in the config.
   */
  private static final String DEFAULT_LABEL = "Default";
  private static final String FIELD_TOOLTIP =
      "Document field whose text MongoDB embeds automatically";
  private static final int WIDTH_HINT = 100;

  private final Combo fieldCombo;
  private final Combo modelCombo;
  private final Text pathText;
  private final ToolItem removeButton;
  private final Composite container;
  private final Label indexLabel;
  private final Combo dimensionsCombo;
  private final Combo similarityCombo;
  private final Combo quantizationCombo;
  private final ErrorHighlighter fieldHint;
  private final ErrorHighlighter modelHint;
  private final ErrorHighlighter dimensionsHint;
  /**
   * Set once field names have been added, so later calls cannot add them again or attach a second
   * autocomplete.
   */
  private boolean fieldsLoaded;
  /**
   * Remembers the last setEditable value so updateRemoveButton can combine it with removable;
   * either flag being false disables the button.
   */
  private boolean enabledState = true;
  private boolean removable;

  AutoEmbedFieldRow(Composite fieldsParent, Composite rowParent, FormFieldFactory dataSource,
      Consumer<AutoEmbedFieldRow> onRemove) {
    fieldCombo = dataSource.createCombo(fieldsParent, List.of(), "");
    fieldCombo.setToolTipText(FIELD_TOOLTIP);
    fieldCombo.setLayoutData(fieldGridData());
    fieldHint = ErrorHighlighter.attach(fieldCombo);
    modelCombo = dataSource.createCombo(fieldsParent, EmbeddingModels.MODELS, "voyage-4");
    modelCombo.setLayoutData(fieldGridData());
    modelHint = ErrorHighlighter.attach(modelCombo);
    // Read-only with fixed text, and setEditable does not touch it.
    pathText = new Text(fieldsParent, SWT.BORDER | SWT.READ_ONLY);
    pathText.setText("text");
    pathText.setLayoutData(fieldGridData());
    // The callback hands this row to the owner, which decides how to remove it.
    removeButton = createRemoveButton(fieldsParent, () -> onRemove.accept(this));

    // This second part lives under rowParent rather than fieldsParent, so dispose has to remove it
    // separately.
    container = new Composite(rowParent, SWT.NONE);
    container.setLayout(GridLayoutBuilder.create().spacing(0, 8).build());
    container.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    indexLabel = new Label(container, SWT.NONE);
    var grid = FormLayouts.createFullWidthPanel(container);
    dimensionsCombo = dataSource.labeledComboIndex(grid, "Dimensions", dimensionOptions(), 0);
    dimensionsHint = ErrorHighlighter.attach(dimensionsCombo);
    similarityCombo = dataSource.labeledComboIndex(grid, "Similarity", similarityOptions(), 0);
    // Unlike the other two combos, this list has no Default entry, so its indices line up directly
    // with Quantization.values().
    quantizationCombo = dataSource.labeledComboIndex(grid, "Quantization", Arrays.stream(Quantization.values())
        .map(Quantization::getDisplayName).toList(), Quantization.DEFAULT.ordinal());
    // Starts as row 1, not removable and with its label hidden, until the owner renumbers it.
    setPosition(1, false);
  }

  AutoEmbedField toConfig() {
    return new AutoEmbedField(fieldCombo.getText(), modelCombo.getText(), selectedDimensions(),
        selectedSimilarity(), selectedQuantization());
  }

  void setFieldNames(List<String> fieldNames) {
    // Skips when names are already loaded, the list is empty or the combo is disposed; an empty
    // list leaves fieldsLoaded false, so a later non-empty list can still load.
    if (!canLoadFields(fieldNames)) return;
    fieldNames.forEach(fieldCombo::add);
    new ComboAutoComplete(fieldCombo, fieldNames.toArray(String[]::new));
    fieldsLoaded = true;
  }

  private boolean canLoadFields(List<String> fieldNames) {
    return !fieldsLoaded && !fieldNames.isEmpty() && !SwtUtils.isDisposed(fieldCombo);
  }

  /**
   * Each highlighter gets the message text only when the message kind matches its field; the
   * others receive null.
   */
  void applyMessage(PositionedError message, boolean showHint) {
    fieldHint.setMessage(messageFor(message, ValidationField.TEXT_PATH), showHint);
    modelHint.setMessage(messageFor(message, ValidationField.MODEL), showHint);
    dimensionsHint.setMessage(messageFor(message, ValidationField.DIMENSIONS), showHint);
  }

  void setPosition(int position, boolean removable) {
    // The label is shown, and takes layout space, only when the row is removable.
    setVisibleWithLayout(indexLabel, removable);
    indexLabel.setText("Field " + position);
    this.removable = removable;
    updateRemoveButton();
  }

  void setEditable(boolean editable) {
    // Returns early once the row is disposed, leaving enabledState unchanged.
    if (SwtUtils.isDisposed(fieldCombo)) return;
    enabledState = editable;
    fieldCombo.setEnabled(editable);
    modelCombo.setEnabled(editable);
    dimensionsCombo.setEnabled(editable);
    similarityCombo.setEnabled(editable);
    quantizationCombo.setEnabled(editable);
    updateRemoveButton();
  }

  void dispose() {
    fieldCombo.dispose();
    modelCombo.dispose();
    pathText.dispose();
    // The remove item is the only item in its own toolbar, so disposing the toolbar removes both.
    removeButton.getParent().dispose();
    container.dispose();
  }

  private void updateRemoveButton() {
    removeButton.setEnabled(enabledState && removable);
  }

  private static GridData fieldGridData() {
    return GridDataBuilder.create().grab(true, false).widthHint(WIDTH_HINT, SWT.DEFAULT).build();
  }

  private static void setVisibleWithLayout(Control control, boolean visible) {
    control.setVisible(visible);
    // exclude keeps a hidden control from reserving a grid cell.
    control.setLayoutData(GridDataBuilder.create().grab(true, false).exclude(!visible).build());
  }

  private static ToolItem createRemoveButton(Composite parent, Runnable onRemove) {
    var bar = (ToolBar) WidgetFactory2.INSTANCE.createToolBar(parent);
    var item = new ToolItem(bar, SWT.PUSH);
    item.setImage(IconRegistry.getIcon(IconKey.Delete));
    item.setToolTipText("Remove this auto-embed field");
    item.addListener(SWT.Selection, event -> onRemove.run());
    return item;
  }

  private static String messageFor(PositionedError message, ValidationField kind) {
    return message != null && message.getKind() == kind ? message.getMessage() : null;
  }

  private Integer selectedDimensions() {
    // Index -1 (no selection) or 0 (Default) gives null; otherwise the Default offset is
    // subtracted, so index 2 maps to DIMENSIONS.get(1).
    int index = dimensionsCombo.getSelectionIndex();
    return index <= 0 ? null : VectorSearchDefinition.DIMENSIONS.get(index - 1);
  }

  private Similarity selectedSimilarity() {
    // Same offset scheme as selectedDimensions: index 1 maps to Similarity.values()[0].
    int index = similarityCombo.getSelectionIndex();
    return index <= 0 ? null : Similarity.values()[index - 1];
  }

  private Quantization selectedQuantization() {
    // No offset here; only an empty selection (-1) falls back to Quantization.DEFAULT.
    int index = quantizationCombo.getSelectionIndex();
    return index < 0 ? Quantization.DEFAULT : Quantization.values()[index];
  }

  private static List<String> dimensionOptions() {
    var options = new ArrayList<String>();
    options.add(DEFAULT_LABEL);
    // Labels follow the order of VectorSearchDefinition.DIMENSIONS, so selectedDimensions can map
    // back by position.
    VectorSearchDefinition.DIMENSIONS.forEach(dimension -> options.add(String.valueOf(dimension)));
    return options;
  }

  private static List<String> similarityOptions() {
    var options = new ArrayList<String>();
    options.add(DEFAULT_LABEL);
    Arrays.stream(Similarity.values()).map(Similarity::getDisplayName).forEach(options::add);
    return options;
  }

}
