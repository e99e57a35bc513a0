/*
 * Combines a text field and a Browse button into a path input. Every edit, whether made by the
 * user or by browse, passes the trimmed path to onChange through the text's modify listener;
 * setPath suppresses this with the updating flag. Browse either defers to a supplied action or,
 * when there is none, opens an SWT file dialog seeded from the current path. useSaveDialog and
 * setDefaultExtension configure that dialog and are read at each browse.
 */
package app.utils.gui;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A file path field with a "Browse..." button. Typing passes the path to the listener. The browse
 * action given may choose the file itself (and answer null) or answer a path; without one, or when
 * without one a file dialog is shown (a save dialog after
 * {@link #useSaveDialog()}).
 */
public class FileTargetField extends Composite {

    private final Text text;
    private final Consumer<String> onChange;
    private final Supplier<?> browseAction;
    private boolean saveDialog;
    private String defaultExtension;
    /**
     * True only inside setPath, telling the modify listener not to report the change.
     */
    private boolean updating;

    /**
     * @param onChange     gets the path whenever it changes
     * @param browseAction run by "Browse..."; may answer the chosen path
     * @param initialPath  gives the path shown first
     */
    public FileTargetField(Composite parent, Consumer<String> onChange, Supplier<?> browseAction, Supplier<String> initialPath) {
        super(parent, SWT.NONE);
        this.onChange = onChange;
        this.browseAction = browseAction;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text = new Text(this, SWT.BORDER | SWT.SINGLE);
        GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Preferred width of the field in pixels; the horizontal grab lets it grow beyond that.
        textData.widthHint = 260;
        text.setLayoutData(textData);
        // A null supplier and a null answer from the supplier both start the field empty.
        String initial = initialPath == null ? null : initialPath.get();
        text.setText(initial == null ? "" : initial);
        text.addModifyListener(e -> {
            if (!updating && this.onChange != null) {
                // Reports the trimmed text, so " a.sql " reaches the listener as "a.sql".
                this.onChange.accept(text.getText().trim());
            }
        });
        Button browse = new Button(this, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> browse());
    }

    private void browse() {
        // A non-null answer of any type is shown through toString and reported.
        Object chosen = browseAction == null ? null : browseAction.get();
        if (chosen != null) {
            setPathAndNotify(chosen.toString());
            return;
        }
        if (browseAction != null) {
            // the action chose the file itself
            return;
        }
        FileDialog dialog = new FileDialog(getShell(), saveDialog ? SWT.SAVE : SWT.OPEN);
        if (saveDialog) {
            // Save dialogs ask for confirmation before overwriting an existing file.
            dialog.setOverwrite(true);
        }
        // A length above 1 skips a bare "."; ".sql" gives the filters "*.sql" and "*.*".
        if (defaultExtension != null && defaultExtension.length() > 1) {
            dialog.setFilterExtensions(new String[] {"*" + defaultExtension, "*.*"});
        }
        // The dialog starts in the folder of the current path with its name filled in; a bare name
        // with no folder has no parent, so only the name is set.
        File current = new File(getPath());
        if (current.getParentFile() != null) {
            dialog.setFilterPath(current.getParentFile().getPath());
        }
        dialog.setFileName(current.getName());
        String path = dialog.open();
        if (path != null) {
            // The extension is appended only when the chosen path contains no dot anywhere:
            // /tmp/dump becomes /tmp/dump.sql, while /tmp/dump.txt stays as it is.
            if (defaultExtension != null && defaultExtension.length() > 1 && !path.contains(".")) {
                path += defaultExtension;
            }
            setPathAndNotify(path);
        }
    }

    /**
     * Setting the text while updating is false fires the modify listener, and that listener is
     * what notifies onChange.
     */
    private void setPathAndNotify(String path) {
        text.setText(path);
    }

    /** "Browse..." offers to save a file (a target) rather than to open one. */
    public void useSaveDialog() {
        saveDialog = true;
    }

    /** The extension given to names chosen without one, e.g. ".sql". */
    public void setDefaultExtension(String extension) {
        defaultExtension = extension;
    }

    public String getPath() {
        return text.getText().trim();
    }

    /** Shows the path without telling the listener. */
    public void setPath(String path) {
        updating = true;
        try {
            text.setText(path == null ? "" : path);
        } finally {
            updating = false;
        }
    }
}
