/*
 * A modal JFace dialog that lets the user pick one value of a given field type. createDialogArea
 * builds one of two layouts: a calendar and time control seeded in UTC from the initial value, or
 * a text field filled with the formatted initial value or the type's default text. okPressed reads
 * the controls back into selectedValue and closes, or it shows the parse error and stays open.
 * setInitialValue has to be called before the dialog opens, because the area reads it while it is
 * being created.
 */
package t3.utils.docsview.field;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.JsonFormatter;
import app.utils.document.FieldType;

/**
 * A dialog for choosing a value of one field type: a calendar and clock for dates, a text field
 * checked against the type for the others.
 */
public class ValueChooser extends Dialog {

    private final FieldType type;
    /**
     * Formats the initial value into the text field and parses the typed text back.
     */
    private final JsonFormatter formatter = new JsonFormatter();
    /**
     * Read only when the dialog area is created.
     */
    private Object initialValue;
    /**
     * Stays null until OK succeeds.
     */
    private Object selectedValue;
    /**
     * date and time exist only for date types and text only for the others; error exists in both
     * layouts.
     */
    private DateTime date;
    private DateTime time;
    private Text text;
    private Label error;

    /**
     * Package-private, so instances come from ValueChooserFactory or from this package.
     */
    ValueChooser(Shell parent, FieldType type) {
        super(parent);
        this.type = type;
    }

    public void setInitialValue(Object value) {
        this.initialValue = value;
    }

    /** The chosen value, after the dialog closed with OK. */
    public Object getSelectedValue() {
        return selectedValue;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Choose " + type);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        if (isDate()) {
            // A UTC calendar splits the instant into the same fields that okPressed rebuilds it
            // from, matching the "(UTC)" label; an initial value that is not a Date falls back to
            // now.
            java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            calendar.setTime(initialValue instanceof Date d ? d : new Date());
            date = new DateTime(area, SWT.CALENDAR);
            // Calendar months count from 0, as the DateTime control's do, so MONTH passes through
            // unchanged; for example, March is 2 on both sides.
            date.setDate(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH),
                    calendar.get(java.util.Calendar.DAY_OF_MONTH));
            time = new DateTime(area, SWT.TIME);
            time.setTime(calendar.get(java.util.Calendar.HOUR_OF_DAY), calendar.get(java.util.Calendar.MINUTE),
                    calendar.get(java.util.Calendar.SECOND));
            new Label(area, SWT.NONE).setText("(UTC)");
        } else {
            new Label(area, SWT.NONE).setText(type + ":");
            text = new Text(area, SWT.BORDER);
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
            data.widthHint = 300;
            text.setLayoutData(data);
            // With no initial value, the formatter supplies the default text for the type.
            text.setText(initialValue == null ? formatter.defaultValueText(type) : formatter.editText(initialValue));
        }
        error = new Label(area, SWT.NONE);
        // Spans both grid columns so the message sits under the whole row.
        error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return area;
    }

    private boolean isDate() {
        // TIMESTAMP is not counted here, so it gets the text field.
        return type == FieldType.DATE || type == FieldType.ISODATE;
    }

    @Override
    protected void okPressed() {
        if (isDate()) {
            java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            // clear drops the current time's milliseconds and other leftover fields, so the chosen
            // instant has whole seconds.
            calendar.clear();
            calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(),
                    time.getSeconds());
            selectedValue = calendar.getTime();
        } else {
            try {
                selectedValue = formatter.parseValue(text.getText(), type);
            } catch (IllegalArgumentException e) {
                error.setText(e.getMessage());
                return;
            }
        }
        super.okPressed();
    }
}
