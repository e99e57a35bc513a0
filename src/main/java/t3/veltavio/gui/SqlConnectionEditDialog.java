/*
 * A JFace dialog that fills its fields from the given connection or from defaults, and on OK
 * builds a new SqlConnection from the trimmed fields, keeping the original's id. Choosing a
 * database kind replaces the URL with that kind's template, and the kind shown at the start is
 * inferred from the URL's prefix. The password is not part of the connection: OK hands it to the
 * store's session map, and Test Connection opens and closes a client with it without saving
 * anything. The caller reads getResult and saves the connection itself.
 */
package t3.veltavio.gui;

import java.sql.SQLException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;

/**
 * Edits one SQL connection: its name, JDBC URL (a template per database kind), user and the
 * password for this session, with a button that tries the settings.
 */
public class SqlConnectionEditDialog extends Dialog {

    /**
     * An id above the JFace client base, so it does not clash with OK or Cancel and reaches
     * buttonPressed as its own case.
     */
    private static final int TEST_ID = IDialogConstants.CLIENT_ID + 1;

    /** URL templates offered per database kind. */
    private static final String[][] TEMPLATES = {
        {"PostgreSQL", "jdbc:postgresql://localhost:5432/"},
        {"MariaDB", "jdbc:mariadb://localhost:3306/"},
        {"MySQL", "jdbc:mysql://localhost:3306/"},
        {"Microsoft SQL Server", "jdbc:sqlserver://localhost:1433;databaseName="},
        {"Oracle", "jdbc:oracle:thin:@localhost:1521:"},
        {"DB2", "jdbc:db2://localhost:50000/"},
    };

    private final SqlConnection original;
    /**
     * Set only by okPressed after its checks pass.
     */
    private SqlConnection result;
    private Text nameText;
    private Combo kindCombo;
    private Text urlText;
    private Text userText;
    private Text passwordText;

    /** @param original the connection to edit; null for a new one */
    public SqlConnectionEditDialog(Shell parent, SqlConnection original) {
        super(parent);
        this.original = original;
    }

    /** The edited connection after OK (the same id as the original); null otherwise. */
    public SqlConnection getResult() {
        return result;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(original == null ? "New SQL Connection" : "Edit SQL Connection");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        nameText = field(area, "Name:", SWT.BORDER, original == null ? "New SQL connection" : original.getName());
        new Label(area, SWT.NONE).setText("Database:");
        kindCombo = new Combo(area, SWT.READ_ONLY);
        for (String[] template : TEMPLATES) {
            kindCombo.add(template[0]);
        }
        kindCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        urlText = field(area, "JDBC URL:", SWT.BORDER, original == null ? TEMPLATES[0][1] : original.getJdbcUrl());
        kindCombo.select(kindOf(urlText.getText()));
        // The listener replaces the whole URL, so choosing a kind discards any host, port or
        // database typed before.
        kindCombo.addListener(SWT.Selection, e -> urlText.setText(TEMPLATES[kindCombo.getSelectionIndex()][1]));
        userText = field(area, "User:", SWT.BORDER, original == null ? "" : nullToEmpty(original.getUser()));
        // An existing connection shows the password already given in this session, if any; a new
        // one starts empty.
        String known = original == null ? null : SqlConnectionStore.getInstance().getPassword(original.getId());
        passwordText = field(area, "Password:", SWT.BORDER | SWT.PASSWORD, known == null ? "" : known);
        Label note = new Label(area, SWT.WRAP);
        note.setText("The password is kept for this session only and asked for again after a restart.");
        note.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return area;
    }

    private static int kindOf(String url) {
        for (int i = 0; i < TEMPLATES.length; i++) {
            String prefix = TEMPLATES[i][1].substring(0, TEMPLATES[i][1].indexOf(':', 5) + 1);
            if (url != null && url.startsWith(prefix)) {
                return i;
            }
        }
        // A null or unrecognised URL falls back to the first kind.
        return 0;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** A labelled text field of a two-column dialog area (also used by the SQL connect dialog). */
    public static Text field(Composite parent, String label, int style, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 380;
        text.setLayoutData(data);
        text.setText(value);
        return text;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Created before the standard buttons so it sits to their left, and not as the default
        // button.
        createButton(parent, TEST_ID, "Test Connection", false);
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == TEST_ID) {
            test();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private SqlConnection build() {
        // Name, URL and user are trimmed; a new connection passes a null id, and the password is
        // not included.
        return new SqlConnection(original == null ? null : original.getId(), nameText.getText().trim(),
                urlText.getText().trim(), userText.getText().trim());
    }

    private void test() {
        SqlConnection connection = build();
        Button test = getButton(TEST_ID);
        // The button is disabled while the connection is tried on the UI thread and is enabled
        // again in finally, whatever the outcome.
        test.setEnabled(false);
        // try-with-resources closes the test client as soon as the product name and version have
        // been read.
        try (SqlClient client = SqlClient.open(connection, passwordText.getText())) {
            String product = client.getJdbcConnection().getMetaData().getDatabaseProductName() + " "
                    + client.getJdbcConnection().getMetaData().getDatabaseProductVersion();
            MessageDialogs.showInfoMessage(getShell(), "Test Connection", "Connected to " + product + ".");
        } catch (SQLException e) {
            // The failure is logged with the connection name and driver message and shown to the
            // user with the exception.
            Logger.info("Testing SQL connection {} failed: {}", connection.getName(), e.getMessage());
            MessageDialogs.showErrorWithThrowable(getShell(), "Test Connection",
                    "Could not connect to " + connection.getJdbcUrl(), e);
        } finally {
            test.setEnabled(true);
        }
    }

    @Override
    protected void okPressed() {
        SqlConnection connection = build();
        // Each check returns early and leaves the dialog open, so the user can correct the fields.
        if (connection.getName().isEmpty() || connection.getJdbcUrl().isEmpty()) {
            MessageDialogs.showWarning(getShell(), "SQL Connection", "Please enter a name and the JDBC URL of the database.");
            return;
        }
        if (!connection.getJdbcUrl().startsWith("jdbc:")) {
            MessageDialogs.showWarning(getShell(), "SQL Connection", "A JDBC URL starts with \"jdbc:\".");
            return;
        }
        // An empty password field is stored as null, which forgets any password given earlier in
        // the session.
        SqlConnectionStore.getInstance().setPassword(connection.getId(),
                passwordText.getText().isEmpty() ? null : passwordText.getText());
        // result is set before super.okPressed closes the dialog, so getResult is valid once open
        // returns OK.
        result = connection;
        super.okPressed();
    }
}
