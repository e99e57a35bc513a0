/*
 * Keeps the chosen value separately from its read-only display text, which is rendered by
 * editorContext.format. setValue ignores null, refreshes the text and then notifies the modify
 * listeners with a null event; getValue wraps the stored value rather than parsing text. The "..."
 * button opens the field type's chooser through FieldChooserListener, which writes a confirmed
 * choice back through setValue, and focus goes to the button because the text cannot be edited.
 */
package t3.utils.docsview.field.editor;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.docsview.field.EditorValue;
import app.utils.document.FieldType;
import app.utils.ConnectionInfo;

/**
 * Embedded value editor with a read-only text field and a button that opens the value chooser for the field type.
 */
public class DocumentFieldChooser extends AbstractValueEditor {

    protected Text text;
    protected Button button;
    protected final FieldType fieldType;
    /**
     * Stays null until the first non-null setValue, so getValue then wraps null.
     */
    private Object value = null;
    /**
     * Listeners receive a null event, so they must not read from it.
     */
    protected ArrayList modifyListeners = new ArrayList();

    public DocumentFieldChooser(Composite parent, FieldType type, ConnectionInfo context) {
        super(parent, context);
        fieldType = type;

        GridLayout gridLayout = GridLayoutBuilder.create().columns(2).equalWidth(false).margins(0, 0).build();
        setLayout(gridLayout);

        text = (Text) WidgetFactory2.textFactory.create(this);
        text.setLayoutData(GridDataBuilder.create()
                .style(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .hint(SWT.DEFAULT, SwtUtils.toHeight(text.getLineHeight()))
                .build());

        text.setEditable(false);
        text.setText("");

        button = new Button(this, SWT.FLAT | SWT.CENTER);
        button.setLayoutData(GridDataBuilder.create()
                .style(SWT.END, SWT.CENTER)
                .grab(false, false)
                .build());
        button.setText("...");
        // The button is disabled for the NULL field type.
        button.setEnabled(FieldType.NULL != type);
        button.addSelectionListener(new FieldChooserListener(this, type));
    }

    @Override
    public EditorValue getValue() {
        return new EditorValue(value, null);
    }

    @Override
    public void setValue(Object newValue) {
        if (null == newValue) {
            return;
        }
        value = newValue;

        text.setText(editorContext.format(value));

        // Listeners are called in the order they were added; one added twice is called twice.
        for (ModifyListener listener : (ArrayList<ModifyListener>) modifyListeners) {
            listener.modifyText(null);
        }
    }

    public void addModifyListener(ModifyListener listener) {
        modifyListeners.add(listener);
    }

    @Override
    public Text getText() {
        return text;
    }

    @Override
    public boolean setFocus() {
        return button.setFocus();
    }

    /**
     * The children are toggled before the composite, each only while not disposed.
     */
    @Override
    public void setEnabled(boolean pEnabled) {
        if (!SwtUtils.isDisposed(button)) {
            button.setEnabled(pEnabled);
        }
        if (!SwtUtils.isDisposed(text)) {
            text.setEnabled(pEnabled);
        }
        super.setEnabled(pEnabled);
    }
}
