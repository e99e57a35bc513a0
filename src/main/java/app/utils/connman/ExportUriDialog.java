/*
 * Builds a MongoDB connection string from a saved connection and shows it read-only, with a check
 * box that rebuilds it with or without the password. The connection is resolved from the item on
 * every rebuild, either directly or by id through the given or the shared ConnectionStore. toUri
 * is static and has no UI: it writes the scheme, optional credentials and the hosts for the
 * connection type, then a query made only of options that differ from their defaults. Copy puts
 * the text on the clipboard and closes the dialog.
 */
package app.utils.connman;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.google.common.base.Strings;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.WriteConcern;

import t3.utils.connman.hosts.Server;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Shows the connection string (URI) of a connection, with or without its password, to copy it.
 */
public class ExportUriDialog extends AbstractDialog {

    /**
     * First id in the client range, so it clashes with none of the standard JFace button ids.
     */
    private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;

    /**
     * Only the starting state of the check box; later rebuilds read the check box itself.
     */
    private final boolean includePasswordInitially;
    private SettingsItem item;
    private ConnectionStore manager;
    /**
     * Kept in a field because the shell may not exist yet. configureShell applies it when the
     * shell is created, and setTitle applies it to a shell that already exists.
     */
    private String title = "Export URI";
    private Text uriText;
    private Button passwordCheck;

    /**
     * @param includePassword whether the password is in the URI when the dialog opens
     */
    public ExportUriDialog(Shell shell, boolean includePassword) {
        super(shell);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        this.includePasswordInitially = includePassword;
    }

    public void setItem(SettingsItem item) {
        this.item = item;
    }

    /**
     * The store the item is looked up in when it is not a connection itself.
     */
    public void setManager(ConnectionStore manager) {
        this.manager = manager;
    }

    public void setTitle(String title) {
        this.title = title;
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(title);
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    /**
     * Returns the item itself when it is a connection; otherwise it is looked up by id in the set
     * store, falling back to ConnectionStore.getInstance(). A null item, or an id that finds no
     * ConnectionConfig, gives null. The dialog then shows "Nothing to export." and an empty URI.
     */
    private ConnectionConfig connection() {
        if (item instanceof ConnectionConfig config) {
            return config;
        }
        ConnectionStore store = manager != null ? manager : ConnectionStore.getInstance();
        SettingsItem found = item == null ? null : store.findConnection(item.getId());
        return found instanceof ConnectionConfig config ? config : null;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.swtDefaults().margins(10, 10).spacing(10, 8).create());
        ConnectionConfig config = connection();
        Label label = new Label(area, SWT.WRAP);
        label.setText(config == null ? "Nothing to export." : "Connection string of \"" + config.getDisplayName() + "\":");
        uriText = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
        uriText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(480, 80).create());
        passwordCheck = new Button(area, SWT.CHECK);
        passwordCheck.setText("Include password");
        passwordCheck.setSelection(includePasswordInitially);
        // The box can only be used when there is a password. If it starts checked but disabled,
        // toUri still leaves the password out, because it also checks hasPassword.
        passwordCheck.setEnabled(config != null && config.hasPassword());
        passwordCheck.addListener(SWT.Selection, e -> updateUri());
        // Fills the text once for the initial check box state; later changes come through the
        // listener.
        updateUri();
        return area;
    }

    private void updateUri() {
        ConnectionConfig config = connection();
        uriText.setText(config == null ? "" : toUri(config, passwordCheck.getSelection()));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Copy is the default button, so pressing Enter copies and closes.
        createButton(parent, COPY_ID, "&Copy to Clipboard", true);
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == COPY_ID) {
            // A Clipboard holds native resources and must be disposed, hence the finally. An empty
            // text copies nothing, and the dialog closes either way.
            Clipboard clipboard = new Clipboard(getShell().getDisplay());
            try {
                if (!uriText.getText().isEmpty()) {
                    clipboard.setContents(new Object[] {uriText.getText()}, new Transfer[] {TextTransfer.getInstance()});
                }
            } finally {
                clipboard.dispose();
            }
            close();
        } else if (buttonId == IDialogConstants.CLOSE_ID) {
            close();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    /**
     * The connection string of the connection: servers, credentials and the options the driver
     * understands (replica set, read preference, TLS, timeouts, write concern...).
     */
    public static String toUri(ConnectionConfig config, boolean includePassword) {
        // SRV connections use the mongodb+srv scheme and a single seed list name instead of
        // host:port pairs.
        boolean srv = config.getConnectionType() == ConnectionType.DNS_SEEDLIST;
        StringBuilder uri = new StringBuilder(srv ? "mongodb+srv://" : "mongodb://");
        AuthMode mode = config.getAuthMode();
        // User info is written only when the user is not empty and the auth mode is not NONE; a
        // null mode passes this test. The password is added only when asked for and present. For
        // example, user "a b" and password "p@ss" give "a%20b:p%40ss@".
        if (!Strings.isNullOrEmpty(config.getUser()) && mode != AuthMode.NONE) {
            uri.append(encode(config.getUser()));
            if (includePassword && config.hasPassword()) {
                uri.append(':').append(encode(config.getPassword()));
            }
            uri.append('@');
        }
        uri.append(String.join(",", hosts(config)));
        // The database part is always empty, so the path is just "/".
        uri.append('/');
        List<String> options = new ArrayList<>();
        if (!Strings.isNullOrEmpty(config.getAuthSource()) && mode != AuthMode.NONE) {
            options.add("authSource=" + encode(config.getAuthSource()));
        }
        // Only a mode that has a mechanism name adds authMechanism; a null mode adds nothing.
        if (mode != null && mode.getMechanism() != null) {
            options.add("authMechanism=" + mode.getMechanism());
        }
        // A missing type is treated as standalone here and in hosts(), so the host list and the
        // options agree.
        ConnectionType type = config.getConnectionType() == null ? ConnectionType.STANDALONE : config.getConnectionType();
        ReadPreferenceOption readPreference = null;
        // Each type reads its own stored read preference field. Standalone, and any other type,
        // takes the default branch and gets directConnection=true instead of a read preference.
        switch (type) {
            case REPLICA_SET:
                if (!Strings.isNullOrEmpty(config.getReplicaSetName())) {
                    options.add("replicaSet=" + encode(config.getReplicaSetName()));
                }
                readPreference = config.getReadPreference();
                break;
            case SHARDED_CLUSTER:
                readPreference = config.getShardedReadPreference();
                if (config.isLoadBalanced()) {
                    options.add("loadBalanced=true");
                }
                break;
            case DNS_SEEDLIST:
                if (!Strings.isNullOrEmpty(config.getDnsReplicaSetName())) {
                    options.add("replicaSet=" + encode(config.getDnsReplicaSetName()));
                }
                if (!Strings.isNullOrEmpty(config.getSrvServiceName())) {
                    options.add("srvServiceName=" + encode(config.getSrvServiceName()));
                }
                readPreference = config.getDnsReadPreference();
                break;
            default:
                options.add("directConnection=true");
        }
        // DEFAULT adds nothing, and other values are written in camel case, e.g.
        // SECONDARY_PREFERRED as readPreference=secondaryPreferred. Every mode except PRIMARY also
        // gets one readPreferenceTags option per tag set, in list order, so an empty set yields
        // "readPreferenceTags=".
        if (readPreference != null && readPreference != ReadPreferenceOption.DEFAULT) {
            options.add("readPreference=" + camelCase(readPreference.name()));
            if (readPreference != ReadPreferenceOption.PRIMARY) {
                for (TagSet tagSet : config.getReadPreferenceTags()) {
                    List<String> tags = new ArrayList<>();
                    for (Tag tag : tagSet) {
                        tags.add(encode(tag.getName()) + ":" + encode(tag.getValue()));
                    }
                    options.add("readPreferenceTags=" + String.join(",", tags));
                }
            }
        }
        // TLS options are written only when TLS is on. File paths are percent-encoded, so a slash
        // becomes %2F.
        if (config.isSslEnabled()) {
            options.add("tls=true");
            if (!Strings.isNullOrEmpty(config.getRootCaPath())) {
                options.add("tlsCAFile=" + encode(config.getRootCaPath()));
            }
            if (!Strings.isNullOrEmpty(config.getClientCertPath())) {
                options.add("tlsCertificateKeyFile=" + encode(config.getClientCertPath()));
            }
            if (config.isAllowInvalidHostnames()) {
                options.add("tlsAllowInvalidHostnames=true");
            }
        }
        // A timeout is written only when it differs from the value passed as driverDefault. A
        // connect timeout of 5000 adds connectTimeoutMS=5000, while 10000 adds nothing.
        addTimeout(options, "connectTimeoutMS", config.getConnectTimeout(), 10000);
        addTimeout(options, "socketTimeoutMS", config.getSocketTimeout(), 0);
        addTimeout(options, "serverSelectionTimeoutMS", config.getServerSelectionTimeout(), 30000);
        // An idle time or pool size of zero or less is left out.
        if (config.getMaxIdleTime() > 0) {
            options.add("maxIdleTimeMS=" + config.getMaxIdleTime());
        }
        if (config.getMaxPoolSize() > 0) {
            options.add("maxPoolSize=" + config.getMaxPoolSize());
        }
        // Only the non-default value false is written.
        if (!config.isRetryWrites()) {
            options.add("retryWrites=false");
        }
        WriteConcern writeConcern = config.getWriteConcern();
        // An acknowledged write concern adds nothing. Otherwise w, wtimeoutMS and journal are each
        // written only when set; for example, a majority concern gives w=majority.
        if (writeConcern != null && !WriteConcern.ACKNOWLEDGED.equals(writeConcern)) {
            if (writeConcern.getWObject() != null) {
                options.add("w=" + encode(writeConcern.getWObject().toString()));
            }
            Integer wTimeout = writeConcern.getWTimeout(TimeUnit.MILLISECONDS);
            if (wTimeout != null) {
                options.add("wtimeoutMS=" + wTimeout);
            }
            if (writeConcern.getJournal() != null) {
                options.add("journal=" + writeConcern.getJournal());
            }
        }
        if (!Strings.isNullOrEmpty(config.getApplicationName())) {
            options.add("appName=" + encode(config.getApplicationName()));
        }
        if (!options.isEmpty()) {
            uri.append('?').append(String.join("&", options));
        }
        return uri.toString();
    }

    /**
     * Gives one entry per server for replica sets and sharded clusters, the seed list name alone
     * for SRV, and the single standalone server otherwise; toUri joins the entries with commas.
     */
    private static List<String> hosts(ConnectionConfig config) {
        List<String> hosts = new ArrayList<>();
        ConnectionType type = config.getConnectionType() == null ? ConnectionType.STANDALONE : config.getConnectionType();
        switch (type) {
            case REPLICA_SET:
                config.getMembers().forEach(s -> hosts.add(hostPort(s)));
                break;
            case SHARDED_CLUSTER:
                config.getShardedHosts().forEach(s -> hosts.add(hostPort(s)));
                break;
            case DNS_SEEDLIST:
                hosts.add(config.getDnsSeedlist());
                break;
            default:
                hosts.add(hostPort(config.getStandaloneServer()));
        }
        return hosts;
    }

    private static String hostPort(Server server) {
        String host = server.getHost();
        // IPv6 addresses are written in brackets.
        if (host != null && host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        // For example, host ::1 with port 27017 gives "[::1]:27017", and a host already in
        // brackets is kept as it is.
        return host + ":" + server.getPort();
    }

    private static void addTimeout(List<String> options, String name, int value, int driverDefault) {
        if (value != driverDefault) {
            options.add(name + "=" + value);
        }
    }

    /**
     * Lowercases the enum name and capitalizes each letter after an underscore, dropping the
     * underscores: NEAREST gives nearest and PRIMARY_PREFERRED gives primaryPreferred.
     */
    private static String camelCase(String enumName) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : enumName.toLowerCase().toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as "+" and literal plus signs as %2B. The replace therefore
        // turns only spaces into %20, and a literal + stays %2B.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
