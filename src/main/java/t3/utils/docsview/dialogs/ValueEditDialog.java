/*
 * Edits one field's name, type and value. The caller sets whether the name is editable, then calls
 * open with the path, starting text and type, and createDialogArea builds the widgets from that
 * state. okPressed checks the name when it is editable, parses the value with
 * JsonFormatter.parseValue for the chosen type and reads the scope. When either check fails it
 * stays open with a message in the error label; otherwise the results are read through the
 * getters.
 */
package t3.utils.docsview.dialogs;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.JsonFormatter;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.history.model.HistoryContext;

/**
 * Edits the value and type of a field, or enters a new field: its name (when new), type and
 * value, and whether the change applies to this document only or to all documents the query
 * matches. The value is checked against the type before the dialog closes.
 */
public class ValueEditDialog extends Dialog {

  private final JsonFormatter formatter;
  private HistoryContext historyContext;
  private boolean nameEditable;
  /**
   * Field defaults, kept for the getters when the dialog is cancelled; open replaces the name,
   * path, text and type.
   */
  private String fieldName = "";
  private String path = "";
  private String valueText = "";
  private FieldType fieldType = FieldType.STRING;
  private boolean searchScopeAvailable;
  private boolean showScope;
  private Object value;
  private UpdateScope scope = UpdateScope.SELECTION;
  private Text nameText;
  private Combo typeCombo;
  private Text valueField;
  private Button allDocuments;
  private Label errorLabel;

  public ValueEditDialog(Shell parent, JsonFormatter formatter) {
    super(parent);
    this.formatter = formatter;
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  public void setHistoryContext(HistoryContext context) {
    this.historyContext = context;
  }

  /** Lets the user enter the field's name (for new fields). */
  public void setNameEditable(boolean nameEditable) {
    this.nameEditable = nameEditable;
  }

  /**
   * Opens the dialog.
   *
   * @param target               the field edited, or the document or object the new field goes into
   * @param path                 the field's path, shown as the title of the value
   * @param valueText            the value's text to start with
   * @param type                 the type to start with
   * @param searchScopeAvailable whether "all documents matching the query" may be chosen
   * @param showScope            whether the choice of documents is shown at all
   * @return {@link org.eclipse.jface.window.Window#OK} or CANCEL
   */
  public int open(FieldNode target, String path, String valueText, FieldType type, boolean searchScopeAvailable,
                  boolean showScope) {
    // A null path becomes empty, and the field name is its last dotted segment, e.g. address.city
    // gives city, while a path without a dot gives the whole path.
    this.path = path == null ? "" : path;
    int dot = this.path.lastIndexOf('.');
    this.fieldName = dot < 0 ? this.path : this.path.substring(dot + 1);
    this.valueText = valueText == null ? "" : valueText;
    this.fieldType = type == null ? FieldType.STRING : type;
    this.searchScopeAvailable = searchScopeAvailable;
    this.showScope = showScope;
    return open();
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(nameEditable ? "Add Field" : "Edit Value");
  }

  @Override
  protected Point getInitialSize() {
    return new Point(520, 360);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(new GridLayout(2, false));
    new Label(area, SWT.NONE).setText(nameEditable ? "Field name:" : "Field:");
    // For an existing field the full path is shown read-only; for a new field the box starts
    // empty.
    nameText = new Text(area, SWT.BORDER | (nameEditable ? SWT.NONE : SWT.READ_ONLY));
    nameText.setText(nameEditable ? "" : path);
    nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    new Label(area, SWT.NONE).setText("Type:");
    typeCombo = new Combo(area, SWT.READ_ONLY);
    FieldType[] types = FieldType.getSelectableTypes();
    for (FieldType type : types) {
      typeCombo.add(type.getDescription());
    }
    // A type not among the selectable ones selects the first entry instead of none, because
    // indexOf returns -1.
    typeCombo.select(Math.max(0, Arrays.asList(types).indexOf(fieldType)));
    typeCombo.addListener(SWT.Selection, e -> {
      FieldType chosen = types[typeCombo.getSelectionIndex()];
      // Picking object or array always replaces the value with the formatter's default text for
      // that type; other types fill in a default only when the value is empty.
      if (valueField.getText().isEmpty() || chosen == FieldType.OBJECT || chosen == FieldType.ARRAY) {
        valueField.setText(formatter.defaultValueText(chosen));
      }
    });
    Label valueLabel = new Label(area, SWT.NONE);
    valueLabel.setText("Value:");
    valueLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
    valueField = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
    valueField.setText(valueText);
    valueField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // The scope radios exist only when showScope is set; otherwise allDocuments stays null and
    // okPressed falls back to the selection scope.
    if (showScope) {
      new Label(area, SWT.NONE).setText("Apply to:");
      Composite scopes = new Composite(area, SWT.NONE);
      scopes.setLayout(new GridLayout(2, false));
      Button thisDocument = new Button(scopes, SWT.RADIO);
      thisDocument.setText("This document");
      thisDocument.setSelection(true);
      allDocuments = new Button(scopes, SWT.RADIO);
      allDocuments.setText("All documents matching the query");
      // The query-wide choice is shown but disabled when the search scope is not available.
      allDocuments.setEnabled(searchScopeAvailable);
    }
    errorLabel = new Label(area, SWT.NONE);
    errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    // Focus goes to the first box the user has to fill: the name for a new field, otherwise the
    // value.
    if (nameEditable) {
      nameText.setFocus();
    } else {
      valueField.setFocus();
    }
    return area;
  }

  @Override
  protected void okPressed() {
    FieldType chosen = FieldType.getSelectableTypes()[typeCombo.getSelectionIndex()];
    if (nameEditable) {
      String name = nameText.getText().trim();
      // Rejects names that are empty, start with '$' or contain '.', e.g. a.b or $x, since a
      // dotted name would read as a path.
      if (name.isEmpty() || name.startsWith("$") || name.contains(".")) {
        errorLabel.setText("Enter a field name that does not start with '$' and has no '.'");
        return;
      }
      fieldName = name;
    }
    try {
      // parseValue signals text that does not fit the type with IllegalArgumentException, whose
      // message is shown while the dialog stays open.
      value = formatter.parseValue(valueField.getText(), chosen);
    } catch (IllegalArgumentException e) {
      errorLabel.setText(e.getMessage());
      return;
    }
    // The type and scope change only after both checks pass, so a failed OK leaves them as they
    // were.
    fieldType = chosen;
    scope = allDocuments != null && allDocuments.getSelection() ? UpdateScope.SEARCH_QUERY : UpdateScope.SELECTION;
    super.okPressed();
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, nameEditable ? "Add" : "Update", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  public String getFieldName() {
    return fieldName;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  /** The value read from the text as the chosen type. */
  public Object getValue() {
    return value;
  }

  /** Which documents get the change. */
  public UpdateScope getOptions() {
    // Returns SELECTION unless the query-wide radio was shown, enabled and chosen.
    return scope;
  }
}
