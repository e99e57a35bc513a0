/*
 * Shows a document's JSON read-only in a modeless window and lets the user switch among the JSON
 * export formats. The text always comes from the renderer: it is called once with the mongo shell
 * format when the contents are built, and again whenever another format is chosen. The Copy button
 * puts the text currently shown on the clipboard.
 */
package t3.utils.json;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.Clipboard2;
import app.utils.document.DocumentField;
import t3.utils.export.ExportFormat;

/**
 * A non-modal window showing one document as read-only JSON, in a format the user can switch.
 * It follows its parent window when that moves.
 */
public class JsonViewerWindow extends FollowingWindow {

    private final Function<ExportFormat, String> renderer;
    private DocumentField document;
    private StyledText text;

    /**
     * @param renderer renders the document in a format
     * @param onClose  runs when the window closes
     */
    public JsonViewerWindow(Shell parent, Function<ExportFormat, String> renderer, Runnable onClose) {
        super(parent, "JSON Viewer", onClose);
        this.renderer = renderer;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before the shell exists the title is only stored, and configureShell applies it when the
        // window opens.
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(title);
        }
    }

    public void setDocument(DocumentField document) {
        this.document = document;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(600, 500);
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        // Three columns: the label, the format list and the Copy button on top, with the text
        // spanning all three below.
        area.setLayout(new GridLayout(3, false));
        new Label(area, SWT.NONE).setText("Format:");
        Combo format = new Combo(area, SWT.READ_ONLY);
        for (ExportFormat f : ExportFormat.values()) {
            if (f.isJson) {
                format.add(f.value());
                // Maps the shown name to its format, so the selection listener can look the format
                // up from the combo's text.
                format.setData(f.value(), f);
            }
        }
        format.select(0);
        org.eclipse.swt.widgets.Button copy = new org.eclipse.swt.widgets.Button(area, SWT.PUSH);
        copy.setText("Copy");
        // The button grabs the spare width and aligns to its end, which pushes it to the right
        // edge.
        copy.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        text = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        text.setFont(new Font(text.getDisplay(), "Monospace", 10, SWT.NORMAL));
        text.setText(renderer.apply(ExportFormat.JSON_MONGO_SHELL));
        format.addListener(SWT.Selection, e -> text.setText(renderer.apply((ExportFormat) format.getData(format.getText()))));
        copy.addListener(SWT.Selection, e -> Clipboard2.copyText(text.getText()));
        return area;
    }
}
