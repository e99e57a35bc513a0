/*
 * Shows an editor for document JSON whose text survives between openings. The caller sets the
 * submit action and, after a failed insert, calls setResult so the next opening shows the same
 * text and a status line. Validate JSON and Add Document both run isValid, which rejects a leading
 * array when arrays are not allowed and otherwise asks the JsonValidator. Only Add Document closes
 * the dialog, stores the text and then hands it to the submit action.
 */
package t3.utils.docsview.dialogs;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.parsing.JsonParseException2;

/**
 * Enters one document, or an array of documents, as JSON to insert. The JSON is checked before
 * the dialog closes and hands the text to the submit action; the dialog can be opened again with
 * the same text when inserting fails.
 */
public class InsertDocumentDialog extends Dialog {

  private final JsonValidator validator;
  private final boolean allowArray;
  /**
   * A no-op default, so OK works even when onSubmit was never called.
   */
  private Consumer<String> onSubmit = text -> { };
  /**
   * The first opening shows an empty object template.
   */
  private String text = "{\n    \n}";
  private String message = "";
  private StyledText editor;
  private Label status;

  /**
   * @param validator  checks the JSON before it is submitted
   * @param allowArray whether an array of documents may be entered
   */
  public InsertDocumentDialog(Shell parent, JsonValidator validator, boolean allowArray) {
    super(parent);
    this.validator = validator;
    this.allowArray = allowArray;
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  /** The action that gets the JSON text when the user adds the document. */
  public void onSubmit(Consumer<String> onSubmit) {
    this.onSubmit = onSubmit;
  }

  /** Remembers the outcome of the last insert: the text to show next time and a status message. */
  public void setResult(String documentText, String message) {
    // A null text keeps whatever was shown last; a null message clears the status.
    if (documentText != null) {
      this.text = documentText;
    }
    this.message = message == null ? "" : message;
  }

  public void setText(String text) {
    this.text = text;
    if (editor != null && !editor.isDisposed()) {
      editor.setText(text);
    }
  }

  public String getText() {
    // While the dialog is open the live editor text is returned, otherwise the text stored at the
    // last OK, setResult or setText.
    return editor != null && !editor.isDisposed() ? editor.getText() : text;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Insert Document");
  }

  @Override
  protected Point getInitialSize() {
    return new Point(600, 480);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(new GridLayout(1, false));
    new Label(area, SWT.NONE).setText(allowArray
        ? "Document JSON (an array inserts several documents):" : "Document JSON:");
    editor = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    editor.setFont(new Font(editor.getDisplay(), "Monospace", 10, SWT.NORMAL));
    editor.setText(text);
    status = new Label(area, SWT.WRAP);
    status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    status.setText(message);
    editor.setFocus();
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // DETAILS_ID is reused for the Validate button; buttonPressed handles it without closing the
    // dialog.
    createButton(parent, IDialogConstants.DETAILS_ID, "Validate JSON", false);
    createButton(parent, IDialogConstants.OK_ID, "Add Document", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void buttonPressed(int buttonId) {
    if (buttonId == IDialogConstants.DETAILS_ID) {
      if (isValid()) {
        status.setText("JSON is valid");
      }
      return;
    }
    super.buttonPressed(buttonId);
  }

  private boolean isValid() {
    String json = editor.getText();
    // Only the leading character is checked: with arrays disallowed, text such as "  [ {} ]"
    // strips to start with '[' and is refused before parsing.
    if (!allowArray && json.strip().startsWith("[")) {
      status.setText("Enter a single document");
      return false;
    }
    try {
      // silent is false, so blank text does not get the leniency that silent mode gives it.
      validator.validate(json, false);
      return true;
    } catch (JsonParseException2 e) {
      status.setText(e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
      return false;
    }
  }

  @Override
  protected void okPressed() {
    if (!isValid()) {
      return;
    }
    // The text is read before super.okPressed disposes the editor, and onSubmit runs only after
    // the dialog has closed, so the action can call setResult and reopen it with the same text.
    text = editor.getText();
    message = "";
    super.okPressed();
    onSubmit.accept(text);
  }
}
