/*
 * Edits a document's JSON in a modeless window: createContents fills a monospace text with the
 * initial text and adds a row holding a status label, a Validate button and a Save button. Save
 * runs the parser check and, if it passes, hands the text to onSave without closing the window.
 * The caller then calls saved() to close it or showError to report a failure. The dirty flag, set
 * by any edit, makes a user close ask before discarding, and getText serves the initial text while
 * no live text widget exists.
 */
package t3.utils.json;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * A non-modal window for editing one document as JSON. Saving checks the JSON and hands it to
 * the save action; closing with unsaved changes asks first. It follows its parent window when
 * that moves.
 */
public class JsonEditorWindow extends FollowingWindow {

    private final String initialText;
    private final Consumer<String> onSave;
    private StyledText text;
    private Label status;
    private boolean dirty;
    /**
     * Read only by createContents, so it must be set before the window opens; it is clamped there
     * to the text length.
     */
    private int caretOffset;

    /**
     * @param initialText the document's JSON
     * @param onSave      stores the edited JSON; the window stays open until {@link #saved()}
     * @param onClose     runs when the window closes
     */
    public JsonEditorWindow(Shell parent, String initialText, Consumer<String> onSave, Runnable onClose) {
        super(parent, "Document JSON Editor", onClose);
        this.initialText = initialText;
        this.onSave = onSave;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Places the caret at the given text offset when the window opens. */
    public void setCaretOffset(int caretOffset) {
        this.caretOffset = caretOffset;
    }

    @Override
    protected void handleShellCloseEvent() {
        // Only a user close of the shell comes through here; saved() clears dirty and then closes
        // directly, so no question is asked after a save.
        if (!dirty || MessageDialog.openQuestion(getShell(), title, "Discard the unsaved changes?")) {
            super.handleShellCloseEvent();
        }
    }

    @Override
    protected Point getInitialSize() {
        return new Point(650, 550);
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(3, false));
        text = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        text.setFont(new Font(text.getDisplay(), "Monospace", 10, SWT.NORMAL));
        text.setText(initialText == null ? "" : initialText);
        // Clamps the offset to 0..length, so 500 on a 120-character text gives 120 and -3 gives 0.
        text.setCaretOffset(Math.max(0, Math.min(caretOffset, text.getCharCount())));
        // Added after setText so that filling in the initial text doesn't mark the window dirty.
        text.addModifyListener(e -> dirty = true);
        status = new Label(area, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button validate = new Button(area, SWT.PUSH);
        validate.setText("Validate JSON");
        validate.addListener(SWT.Selection, e -> validate());
        Button save = new Button(area, SWT.PUSH);
        save.setText("Save");
        save.addListener(SWT.Selection, e -> {
            // A failed check leaves the parse error in the status line and skips onSave.
            if (validate()) {
                onSave.accept(text.getText());
            }
        });
        return area;
    }

    private boolean validate() {
        try {
            new JsonParser2().validate(text.getText(), false, false);
            status.setText("JSON is valid");
            return true;
        } catch (JsonParseException2 e) {
            status.setText(e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
            return false;
        }
    }

    /** Marks the text as stored and closes the window. */
    public void saved() {
        dirty = false;
        close();
    }

    /** Shows a save error in the window's status line. */
    public void showError(String message) {
        if (status != null && !status.isDisposed()) {
            status.setText(message);
        }
    }

    public String getText() {
        return text == null || text.isDisposed() ? initialText : text.getText();
    }

    public boolean isDirty() {
        return dirty;
    }
}
