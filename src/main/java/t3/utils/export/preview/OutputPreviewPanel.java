/*
 * A read-only StyledText in the system text font fills the panel with no margins and shows one
 * message at a time: a loading note, the given JSON, a no-documents note or an error. Each setter
 * replaces the whole text and does nothing once the panel is disposed.
 */
package t3.utils.export.preview;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the output preview of an import as JSON text: the first documents as they will be
 * written, a loading note while they are read, or why they could not be read.
 */
public class OutputPreviewPanel extends Composite {

    private final StyledText text;

    public OutputPreviewPanel(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        text = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        text.setFont(JFaceResources.getTextFont());
    }

    public void setLoading(boolean loading) {
        // setLoading(false) leaves the current text in place; the loading note stays until clear,
        // setText or showError replaces it.
        if (loading && !isDisposed()) {
            text.setText("Loading preview...");
        }
    }

    public void clear() {
        if (!isDisposed()) {
            text.setText("");
        }
    }

    /** Shows the documents' JSON. */
    public void setText(String json) {
        if (!isDisposed()) {
            // Null and empty both show the no-documents note, so a finished preview is never
            // blank.
            text.setText(json == null || json.isEmpty() ? "No documents to preview" : json);
        }
    }

    public String getText() {
        return text.getText();
    }

    public void showError(String message) {
        if (!isDisposed()) {
            // The message always follows a fixed first line, on a line of its own.
            text.setText("The preview could not be read:\n" + message);
        }
    }
}
