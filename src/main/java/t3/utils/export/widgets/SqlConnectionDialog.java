/*
 * Modal dialog that opens a SqlClient from a JDBC URL, user and password, prefilling URL and user
 * from the settings store under keys per session kind. On OK it checks the URL, derives a stable
 * id and display name, and opens the client. It then saves the connection and password to
 * SqlConnectionStore and remembers URL and user. Only after that does the dialog close, and
 * getClient returns the open session.
 */
package t3.utils.export.widgets;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.SessionKind;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.gui.SqlConnectionEditDialog;

/**
 * Connects to a SQL database by its JDBC URL, user and password; the URL and user last used for
 * the kind of session are offered again. The connection is known by an id made from URL and user,
 * so saved tasks find it again.
 */
public class SqlConnectionDialog extends Dialog {

    private final SessionKind kind;
    private Text urlText;
    private Text userText;
    private Text passwordText;
    private SqlClient client;

    public SqlConnectionDialog(Shell parent, SessionKind kind) {
        super(parent);
        this.kind = kind;
    }

    /** The open session after OK; null otherwise. */
    public SqlClient getClient() {
        return client;
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().getStore();
    }

    private String remembered(String key) {
        Set<String> values = store().get("sqlConnection." + kind.name() + "." + key);
        // Settings values are sets; the first value is used, and an absent or empty set gives an
        // empty field.
        return values == null || values.isEmpty() ? "" : values.iterator().next();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Connect to SQL Database");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        urlText = SqlConnectionEditDialog.field(area, "JDBC URL:", SWT.BORDER, remembered("url"));
        urlText.setMessage("jdbc:postgresql://localhost:5432/db or jdbc:mariadb://localhost:3306/db");
        userText = SqlConnectionEditDialog.field(area, "User:", SWT.BORDER, remembered("user"));
        // The password is never prefilled.
        passwordText = SqlConnectionEditDialog.field(area, "Password:", SWT.BORDER | SWT.PASSWORD, "");
        return area;
    }

    @Override
    protected void okPressed() {
        String url = urlText.getText().trim();
        String user = userText.getText().trim();
        // Returning without super.okPressed keeps the dialog open for correction.
        if (url.isEmpty()) {
            MessageDialogs.showWarning(getShell(), "SQL Connection", "Please enter the JDBC URL of the database.");
            return;
        }
        // A name-based UUID of URL and user: the same URL and user always give the same id, so the
        // connection is found again across runs. The password plays no part in it.
        UUID id = UUID.nameUUIDFromBytes((url + "|" + user).getBytes(StandardCharsets.UTF_8));
        String name = user.isEmpty() ? url : user + "@" + url.replaceFirst("^jdbc:", "");
        try {
            client = SqlClient.open(new SqlConnection(id, name, url, user), passwordText.getText());
        } catch (SQLException e) {
            // On a failed connect the error is shown and the dialog stays open.
            MessageDialogs.showErrorWithThrowable(getShell(), "SQL Connection", "Could not connect to " + url, e);
            return;
        }
        // kept with the saved SQL connections, so saved tasks and restored tabs find it again
        if (!t3.veltavio.config.SqlConnectionStore.getInstance().contains(id)) {
            t3.veltavio.config.SqlConnectionStore.getInstance().save(client.getSettings());
        }
        // The password is set on every successful connect, also for a connection already in the
        // store.
        t3.veltavio.config.SqlConnectionStore.getInstance().setPassword(id, passwordText.getText());
        // URL and user are remembered only after a successful connect, for the next dialog of the
        // same session kind.
        store().put("sqlConnection." + kind.name() + ".url", url);
        store().put("sqlConnection." + kind.name() + ".user", user);
        super.okPressed();
    }
}
