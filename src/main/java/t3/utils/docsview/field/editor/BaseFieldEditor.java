/*
 * Single-line text editor whose text is formatted and parsed by an EditorHelper. The constructor
 * builds the controls through the overridable createControls, attaches the helper to the text,
 * commits or restores on focus loss, and deactivates the helper on dispose. setValue remembers the
 * last non-null value and writes its formatted form; getValue parses the current text, so it
 * reflects typing rather than the stored value.
 */
package t3.utils.docsview.field.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.docsview.field.EditorValue;
import t3.utils.docsview.field.input.EditorHelper;
import app.utils.ConnectionInfo;

public class BaseFieldEditor extends AbstractValueEditor {

    /**
     * Last non-null value passed to setValue; focus loss restores it when keepValueOnFocusLost is
     * false.
     */
    protected Object value;
    private final EditorHelper helper;
    protected Text text;

    protected boolean keepValueOnFocusLost = true;

    public BaseFieldEditor(Composite composite, EditorHelper helper, ConnectionInfo info) {
        super(composite, info);
        this.helper = helper;

        // createControls must assign text, because the helper and focus listener are attached to
        // it next.
        createControls();

        this.helper.attachControl(text);

        text.addFocusListener(new FocusCommitListener(this));

        addDisposeListener(disposeEvent -> {
            if (!isDisposed()) {
                BaseFieldEditor.this.helper.deactivate();
            }
        });
    }

    protected void createControls() {

        GridLayout gridLayout = GridLayoutBuilder.create().columns(1).equalWidth(false).margins(0, 0).build();
        setLayout(gridLayout);

        text = (Text) WidgetFactory2.textFactory.create(this);
        GridData gridData = GridDataBuilder.create()
                .style(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .hint(SWT.DEFAULT, SwtUtils.toHeight(text.getLineHeight()))
                .build();
        text.setLayoutData(gridData);

        text.setText("");
    }

    @Override
    public void setKeepValueOnFocusLost(boolean keepValueOnFocusLost) {
        this.keepValueOnFocusLost = keepValueOnFocusLost;
    }

    @Override
    public EditorValue getValue() {
        return helper.parse(text.getText());
    }

    @Override
    public void executeDeferred(Runnable runnable) {
        helper.runDeferred(runnable);
    }

    @Override
    public void setValue(Object o1) {
        // A null value is ignored, so both the stored value and the text stay as they were.
        if (null == o1) return;

        this.value = o1;

        if (!SwtUtils.isDisposed(this.text)) {
            // The updating flag brackets only the programmatic text change.
            helper.setUpdating(true);
            text.setText(helper.format(o1));
            // One past the text length, for example 5 for "abcd", which puts the caret at the end.
            int position = text.getText().length() + 1;
            text.setSelection(position);
            helper.setUpdating(false);
        }
    }

    @Override
    public Text getText() {
        return text;
    }

    @Override
    public boolean setFocus() {
        if (!SwtUtils.isDisposed(text)) {
            return text.setFocus();
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The text is updated before the composite and is skipped once disposed.
        if (!SwtUtils.isDisposed(text)) text.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
