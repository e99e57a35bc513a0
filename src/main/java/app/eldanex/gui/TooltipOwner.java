/*
 * Builds a two-column header composite: an optional icon chosen from the ObjectType, and a text
 * label with the path of connection label, database, collection and suffix. Every setter stores
 * one value and calls refreshLabel, which rebuilds both the header line and the tooltip text from
 * all fields. The order of setter calls therefore only matters where two setters write the same
 * field. Both labels get a TooltipHoverListener that reads tooltipContent, and instances come only
 * from create, which fills the names before the first refresh.
 */
package app.eldanex.gui;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.Connection;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Header of a tab that works on one collection: an icon for the kind of object and the line
 * "connection &gt; database &gt; collection" (plus an optional suffix such as "Search Indexes"). Hovering it
 * shows the server, connection, database and collection in full.
 */
public class TooltipOwner extends Composite {

    private static final String SEPARATOR = " > ";
    /**
     * Each part of the header line is cut to 60 characters and the whole line to 120, both by
     * StringUtils.abbreviate, which ends a cut text with "...".
     */
    private static final int MAX_LABEL_LENGTH = 60;

    private final Optional<String> suffix;
    private final Label iconLabel;
    private final Label textLabel;

    private Connection connection;
    private String server;
    private String connectionName;
    private String connectionLabel;
    private String databaseName;
    private String collectionName;
    private String databaseDetail;
    private String collectionDetail;

    /** Text of the hover tooltip, rebuilt with the labels (read by {@link TooltipHoverListener}). */
    String tooltipContent = "";

    private TooltipOwner(Composite parent, ObjectType type, Optional<String> suffix) {
        super(parent, SWT.NONE);
        // A null Optional is accepted as no suffix, so refreshLabel can call ifPresent without a
        // guard.
        this.suffix = suffix != null ? suffix : Optional.empty();

        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        iconLabel = new Label(this, SWT.NONE);
        iconLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        IconKey icon = iconFor(type);
        // Without an icon, the label is both excluded from the layout and hidden; an invisible
        // label that stayed in the layout would still take its cell, so the text would not get the
        // whole width.
        if (icon != null) {
            iconLabel.setImage(IconRegistry.get(icon));
        } else {
            ((GridData) iconLabel.getLayoutData()).exclude = true;
            iconLabel.setVisible(false);
        }

        textLabel = new Label(this, SWT.NONE);
        textLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        iconLabel.addMouseTrackListener(new TooltipHoverListener(this, iconLabel));
        textLabel.addMouseTrackListener(new TooltipHoverListener(this, textLabel));
    }

    /**
     * Builds the header in the parent for the connection (may be null until it is restored), database
     * and collection.
     */
    public static TooltipOwner create(Composite parent, Connection connection, String database,
            String collection, ObjectType type, Optional<String> suffix) {
        TooltipOwner owner = new TooltipOwner(parent, type, suffix);
        // The names are set directly so that the refreshLabel inside setConnection draws the first
        // header with them, instead of one refresh per field.
        owner.databaseName = database;
        owner.collectionName = collection;
        owner.setConnection(connection);
        return owner;
    }

    private static IconKey iconFor(ObjectType type) {
        if (type == null) {
            return null;
        }
        // The switch expression has no default, so adding an ObjectType constant fails to compile
        // until it is mapped here.
        return switch (type) {
            case COLLECTION, COLLECTION_MODIFIABLE -> IconKey.Collection;
            case VIEW -> IconKey.View;
            case NONE -> null;
        };
    }

    /** Shows the connection's name; null shows no connection. */
    public void setConnection(Connection connection) {
        this.connection = connection;
        String name = connection != null ? connection.getDisplayName() : null;
        // Both the tooltip's connection name and the header label are reset to the display name,
        // so an earlier setConnectionName or setLabel is lost; call those after this method.
        this.connectionName = name;
        this.connectionLabel = name;
        refreshLabel();
    }

    /** Same as {@link #setConnection(Connection)}, for a connection restored after the tab. */
    public void connect(Connection connection) {
        setConnection(connection);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Server address shown in the tooltip. */
    public void setServer(String server) {
        this.server = server;
        refreshLabel();
    }

    /** Connection name shown in the tooltip. */
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
        refreshLabel();
    }

    /** Text shown for the connection in the header, shortened to maxLength characters. */
    public void setLabel(String text, int maxLength) {
        // abbreviate throws for a width under 4, hence the floor; e.g. "production" with 8 becomes
        // "produ...". A null text removes the connection part from the header.
        this.connectionLabel = text == null ? null : StringUtils.abbreviate(text, Math.max(4, maxLength));
        refreshLabel();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        refreshLabel();
    }

    /** Same as {@link #setDatabaseName(String)}. */
    public void setDatabase(String databaseName) {
        setDatabaseName(databaseName);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
        refreshLabel();
    }

    /** Same as {@link #setCollectionName(String)}. */
    public void setCollection(String collectionName) {
        setCollectionName(collectionName);
    }

    /** Shows the collection under a new name, e.g. after it was renamed. */
    public void setTitle(String collectionName) {
        setCollectionName(collectionName);
    }

    /** Extra line about the database for the tooltip (null for none). */
    public void setDatabaseDetail(String detail) {
        this.databaseDetail = detail;
        refreshLabel();
    }

    /** Extra line about the collection for the tooltip (null for none). */
    public void setCollectionDetail(String detail) {
        this.collectionDetail = detail;
        refreshLabel();
    }

    /** Rebuilds the header line and the tooltip from the current values. */
    public void refreshLabel() {
        // Setters may still run after the tab is disposed, and without this guard setText on the
        // disposed label would throw.
        if (isDisposed()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        append(line, connectionLabel);
        append(line, databaseName);
        append(line, collectionName);
        // append skips blank parts, so a missing database gives "Local > orders" rather than an
        // empty part between separators; with every part set the line reads "Local > shop > orders
        // > Search Indexes".
        suffix.ifPresent(s -> append(line, s));
        String text = line.toString();
        // Ampersands are doubled because an SWT Label would otherwise treat '&' as a mnemonic
        // marker and not show it.
        textLabel.setText(StringUtils.abbreviate(text, MAX_LABEL_LENGTH * 2).replace("&", "&&"));

        StringBuilder tip = new StringBuilder();
        // The tooltip lists only non-blank values, one per line, e.g. "Connection: Local" followed
        // by "Database: shop (detail)" when a database detail is set.
        appendLine(tip, "Server", server, null);
        appendLine(tip, "Connection", connectionName, null);
        appendLine(tip, "Database", databaseName, databaseDetail);
        appendLine(tip, "Collection", collectionName, collectionDetail);
        tooltipContent = tip.toString();
        // The text width may have changed, so the parent layout is asked to recompute.
        requestLayout();
    }

    private static void append(StringBuilder line, String part) {
        if (StringUtils.isBlank(part)) {
            return;
        }
        if (line.length() > 0) {
            line.append(SEPARATOR);
        }
        line.append(StringUtils.abbreviate(part, MAX_LABEL_LENGTH));
    }

    private static void appendLine(StringBuilder tip, String title, String value, String detail) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        if (tip.length() > 0) {
            tip.append('\n');
        }
        tip.append(title).append(": ").append(value);
        // A detail is shown only next to a non-blank value; a detail on its own adds nothing.
        if (StringUtils.isNotBlank(detail)) {
            tip.append(" (").append(detail).append(')');
        }
    }
}
