/*
 * Collects a column name and a field type, copying both out of the widgets when OK is pressed so
 * the getters still work after the dialog has closed.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.document.FieldType;

/**
 * Asks for the name and type of a new table column.
 */
public class AddColumnDialog extends Dialog {

  private Text nameText;
  private Combo typeCombo;
  /**
   * Defaults returned when the dialog is cancelled: an empty name and the string type.
   */
  private String fieldName = "";
  private FieldType fieldType = FieldType.STRING;

  public AddColumnDialog(Shell parent) {
    super(parent);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Add Field (Column)");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(new GridLayout(2, false));
    new Label(area, SWT.NONE).setText("Field name:");
    nameText = new Text(area, SWT.BORDER);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    data.widthHint = 250;
    nameText.setLayoutData(data);
    new Label(area, SWT.NONE).setText("Type:");
    typeCombo = new Combo(area, SWT.READ_ONLY);
    // Combo entries follow getSelectableTypes order, so okPressed can map a combo index straight
    // back to a type.
    for (FieldType type : FieldType.getSelectableTypes()) {
      typeCombo.add(type.getDescription());
    }
    // Starts on the string type, found by its index in the same array.
    typeCombo.select(java.util.Arrays.asList(FieldType.getSelectableTypes()).indexOf(FieldType.STRING));
    return area;
  }

  @Override
  protected void okPressed() {
    // Widget values must be read before super.okPressed, which closes the dialog and disposes
    // them; the name is trimmed of surrounding spaces.
    fieldName = nameText.getText().trim();
    fieldType = FieldType.getSelectableTypes()[typeCombo.getSelectionIndex()];
    super.okPressed();
  }

  public String getFieldName() {
    return fieldName;
  }

  public FieldType getFieldType() {
    return fieldType;
  }
}
