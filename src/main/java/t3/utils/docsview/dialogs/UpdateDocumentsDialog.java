/*
 * Collects a filter, an update and three flags for updating documents. The filter comes from
 * either the search query text or the selected-documents text, and the two radio buttons swap
 * between them in the filter field. On OK the filter is checked with the JsonValidator; when it
 * passes, every widget value is copied into fields that the getters return after the dialog has
 * closed. The HistoryContext only supplies the status tooltip, and pipeline support only changes
 * the update caption.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.history.model.HistoryContext;
import t3.utils.parsing.JsonParseException2;

/**
 * Updates the documents matching the search query or the selected documents: the filter, the
 * update, and whether to update all matches, insert when nothing matches, and bypass document
 * validation.
 */
public class UpdateDocumentsDialog extends Dialog {

  private final JsonValidator validator;
  private final boolean pipelineSupported;
  private final boolean multiByDefault;
  private final HistoryContext historyContext;
  /**
   * Defaults used until the setters run: an empty filter object, no selection text and an empty
   * $set update.
   */
  private String queryText = "{}";
  private String selectionText = "";
  private String updateText = "{ $set: {} }";
  private UpdateScope scope = UpdateScope.SEARCH_QUERY;
  /**
   * After a cancel the getters still report the starting values, with multiUpdate equal to
   * multiByDefault.
   */
  private boolean multiUpdate;
  private boolean upsert;
  private boolean bypassValidation;
  private Button searchButton;
  private Button selectionButton;
  private Text filterField;
  private Text updateField;
  private Button multiButton;
  private Button upsertButton;
  private Button bypassButton;
  private Label status;

  /**
   * @param pipelineSupported whether the server takes an aggregation pipeline as update (4.2+)
   * @param multiByDefault    whether "update all matching documents" starts checked
   * @param context           where the change happens, for the collection history
   */
  public UpdateDocumentsDialog(Shell parent, JsonValidator validator, boolean pipelineSupported, boolean multiByDefault,
                               HistoryContext context) {
    super(parent);
    this.validator = validator;
    this.pipelineSupported = pipelineSupported;
    this.multiByDefault = multiByDefault;
    this.historyContext = context;
    this.multiUpdate = multiByDefault;
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  public void setQueryText(String queryText) {
    // A null or blank query becomes {}, which matches every document.
    this.queryText = queryText == null || queryText.isBlank() ? "{}" : queryText;
  }

  public void setSelectionText(String selectionText) {
    this.selectionText = selectionText == null ? "" : selectionText;
  }

  public void setScope(UpdateScope scope) {
    this.scope = scope;
  }

  public void setUpdateText(String updateText) {
    this.updateText = updateText;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Update Documents");
  }

  @Override
  protected Point getInitialSize() {
    return new Point(620, 520);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(new GridLayout(2, false));
    searchButton = new Button(area, SWT.RADIO);
    searchButton.setText("Documents matching the search query");
    selectionButton = new Button(area, SWT.RADIO);
    selectionButton.setText("Selected documents");
    // Without selection text the selected-documents choice cannot be picked.
    selectionButton.setEnabled(!selectionText.isEmpty());
    // The selection scope is used only when it was requested and there is text for it; otherwise
    // the search query is preselected, e.g. SELECTION with empty text opens on the query.
    boolean bySelection = scope == UpdateScope.SELECTION && !selectionText.isEmpty();
    searchButton.setSelection(!bySelection);
    selectionButton.setSelection(bySelection);
    filterField = multiLine(area, "Filter:", bySelection ? selectionText : queryText, 4);
    // Switching the radio replaces whatever is in the filter field with the stored text of that
    // scope, so edits made to the filter are dropped.
    searchButton.addListener(SWT.Selection, e -> {
      if (searchButton.getSelection()) {
        filterField.setText(queryText);
      }
    });
    selectionButton.addListener(SWT.Selection, e -> {
      if (selectionButton.getSelection()) {
        filterField.setText(selectionText);
      }
    });
    updateField = multiLine(area, pipelineSupported ? "Update (or pipeline):" : "Update:", updateText, 8);
    multiButton = check(area, "Update all matching documents", multiByDefault);
    upsertButton = check(area, "Insert a document if none matches (upsert)", false);
    bypassButton = check(area, "Bypass document validation", false);
    status = new Label(area, SWT.WRAP);
    status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    // The tooltip names the target only when a context was given; a null context leaves the label
    // without one.
    if (historyContext != null) {
      status.setToolTipText("Target: " + historyContext.getTarget());
    }
    return area;
  }

  private static Text multiLine(Composite area, String label, String value, int lines) {
    Label caption = new Label(area, SWT.NONE);
    caption.setText(label);
    caption.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    Text text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    // Sizes the field to the given number of text lines, 4 for the filter and 8 for the update;
    // both the caption and the field span the two grid columns.
    data.heightHint = text.getLineHeight() * lines;
    text.setLayoutData(data);
    text.setText(value);
    return text;
  }

  private static Button check(Composite area, String label, boolean selected) {
    Button button = new Button(area, SWT.CHECK);
    button.setText(label);
    button.setSelection(selected);
    button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    return button;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, "Update", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void okPressed() {
    try {
      // Only the filter is validated, in silent mode so a blank filter is accepted; the update
      // text is passed on as typed.
      validator.validate(filterField.getText(), true);
    } catch (JsonParseException2 e) {
      status.setText("Filter: " + e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
      return;
    }
    // All widget values are copied before super.okPressed, which closes the dialog and disposes
    // the widgets.
    queryText = filterField.getText();
    updateText = updateField.getText();
    // queryText now holds whichever filter was shown, which may be the selection text rather than
    // the search query.
    scope = selectionButton.getSelection() ? UpdateScope.SELECTION : UpdateScope.SEARCH_QUERY;
    multiUpdate = multiButton.getSelection();
    upsert = upsertButton.getSelection();
    bypassValidation = bypassButton.getSelection();
    super.okPressed();
  }

  /** The filter the update applies to. */
  public String getQueryText() {
    return queryText;
  }

  public String getUpdateText() {
    return updateText;
  }

  public boolean isMultiUpdate() {
    return multiUpdate;
  }

  public boolean isUpsert() {
    return upsert;
  }

  public boolean isBypassValidation() {
    return bypassValidation;
  }
}
