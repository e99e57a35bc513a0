/*
 * A JFace dialog that asks the user for a server version. A combo offers common versions and also
 * accepts typed text. The OK button is enabled only while parse() can turn the text into a
 * MongoServerVersion. On OK the parsed version is kept and can be read with getVersion after the
 * dialog has closed.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.version.MongoServerVersion;

/**
 * Asks which MongoDB version a server runs when it could not be read from the server (no rights
 * for buildInfo), so a feature that depends on the version can go on. The user picks a version
 * or types one (e.g. "4.4" or "6.0.3").
 */
public class ServerVersionDialog extends AbstractDialog {

    /**
     * Newest first. The first entry is selected at start, so the dialog opens with a valid value.
     */
    private static final String[] VERSIONS = {"8.0", "7.0", "6.0", "5.0", "4.4", "4.2", "4.0", "3.6"};

    /**
     * Named in the message so the user sees what needs the version.
     */
    private final String feature;
    private Combo versionCombo;
    /**
     * Stays null unless OK was pressed with a text that parses.
     */
    private MongoServerVersion version;

    public ServerVersionDialog(Shell parentShell, String feature) {
        super(parentShell);
        this.feature = feature;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Server Version");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite content = new Composite(area, SWT.NONE);
        content.setLayout(new GridLayout(2, false));
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label message = new Label(content, SWT.WRAP);
        message.setText("The version of this MongoDB server could not be determined. "
                + feature + " needs to know it. Please choose the version the server runs.");
        GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        messageData.widthHint = 380;
        message.setLayoutData(messageData);

        new Label(content, SWT.NONE).setText("Server version:");
        versionCombo = new Combo(content, SWT.DROP_DOWN);
        versionCombo.setItems(VERSIONS);
        versionCombo.select(0);
        versionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Every edit, typed or picked, re-checks whether OK may be pressed.
        versionCombo.addModifyListener(e -> updateButtons());
        return area;
    }

    @Override
    protected void updateButtons() {
        // getButton gives null until the button bar exists, and JFace creates that after the
        // dialog area. This guard lets the listener run early without failing.
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(parse() != null);
        }
    }

    @Override
    protected void okPressed() {
        version = parse();
        // An unparsable text keeps the dialog open without closing it.
        if (version == null) {
            return;
        }
        super.okPressed();
    }

    private MongoServerVersion parse() {
        // Null once the combo is gone, which is why okPressed stores the version before
        // super.okPressed closes the dialog.
        if (versionCombo == null || versionCombo.isDisposed()) {
            return null;
        }
        String text = versionCombo.getText().trim();
        // Accepts one to three dot-separated numbers; "6.x", "v6" or an empty text give null.
        if (text.matches("\\d+(\\.\\d+){0,2}")) {
            String[] parts = (text + ".0.0").split("\\.");
            return MongoServerVersion.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        return null;
    }

    /** The version chosen, once the dialog was confirmed; null otherwise. */
    public MongoServerVersion getVersion() {
        return version;
    }
}
