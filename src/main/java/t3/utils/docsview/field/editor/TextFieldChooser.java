/*
 * Adds a "..." chooser button next to the editable text of a base field editor. createControls
 * replaces the base one-column layout with two columns, text and button, and the button opens the
 * chooser through ChooserSelectionListener, which reads fieldType when it is clicked. setEnabled
 * toggles the button and then lets the base class toggle the text and composite.
 */
package t3.utils.docsview.field.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.docsview.field.input.EditorHelper;
import app.utils.document.FieldType;
import app.utils.ConnectionInfo;

public class TextFieldChooser extends BaseFieldEditor {

    protected Button button;
    protected final FieldType fieldType;

    public TextFieldChooser(Composite parent, EditorHelper helper, FieldType type, ConnectionInfo connectionInfo) {
        super(parent, helper, connectionInfo);
        fieldType = type;
        // createControls() ran in the super constructor, before fieldType was assigned
        button.setEnabled(FieldType.NULL != fieldType);
    }


    /**
     * Called from the BaseFieldEditor constructor; it must assign text because the base
     * constructor attaches the helper to it right afterwards.
     */
    @Override
    protected void createControls() {
        GridLayout gridLayout = GridLayoutBuilder.create().columns(2).equalWidth(false).margins(0, 0).build();
        setLayout(gridLayout);

        text = (Text) WidgetFactory2.textFactory.create(this);
        GridData gridData = GridDataBuilder.create()
                .style(SWT.FILL, SWT.CENTER)
                .grab(true, true)
                .hint(SWT.DEFAULT, SwtUtils.toHeight(text.getLineHeight()))
                .build();
        text.setLayoutData(gridData);
        text.setText("");

        button = new Button(this, SWT.FLAT | SWT.CENTER);
        gridData = GridDataBuilder.create()
                .style(SWT.END, SWT.CENTER)
                .grab(false, false)
                .build();
        button.setLayoutData(gridData);
        button.setText("...");
        // During construction fieldType is still null here, so this comparison yields true; the
        // constructor sets the real state afterwards.
        button.setEnabled(FieldType.NULL != fieldType);
        button.addSelectionListener(new ChooserSelectionListener(this));
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!SwtUtils.isDisposed(button)) {
            button.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
}
