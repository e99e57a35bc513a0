/*
 * Builds a breadcrumb of widgets inside this Composite: connection name, server, database,
 * collection/view/bucket, then an index row or a bookmark/file title row. Subclasses supply the
 * server, database, collection and index containers plus refresh and applyConnection. The
 * constructor only stores state, and initialize(ObjectType) must follow to create the widgets left
 * to right. Visibility goes through setExcluded, which hides a control and drops it from its
 * GridData layout. updateVisibility shows the collection segment only while a collection name is
 * set, and setFile and setBookmark switch the title row between file and bookmark.
 */
package app.eldanex.gui;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import org.apache.tika.utils.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

import t3.eldanex.gui.aggregation.type.AggregationType;
import t3.eldanex.gui.bookmarks.Bookmark;
import t3.eldanex.gui.intellishell.ScriptType;
import t3.eldanex.gui.sqltab.SqlTabType;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.Localizer;
import utils.collectionview.CollectionTypeId;
import app.utils.connman.Connection;
import app.utils.connman.ProgressOptions;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledMessageText;
import t3.utils.swt.SwtUtils;

/**
 * Widgets are added directly to this composite in creation order, so their order in the row
 * follows the build* calls; only the bookmark row nests its widgets in an inner panel.
 */
public abstract class BreadcrumbComposite extends Composite {

    private Label userIcon;
    private Label nameLabel;
    private Label serverIcon;
    private Label databaseIcon;
    private Label collectionIcon;
    private Label bookmarkIcon;
    private Label lockIcon;

    private Composite serverContainer;
    private Composite databaseContainer;
    private Composite collectionContainer;
    private Composite indexContainer;
    private Composite bookmarkContainer;
    private StyledMessageText titleText;

    private Label bookmarkSeparator;
    private Label nameSeparator;

    protected Label serverSeparator;
    protected Label databaseSeparator;
    protected Label collectionSeparator;

    private Connection connection;
    /**
     * Last non-empty display name shown; used by getDisplayName when the connection has no config.
     */
    private String cachedName;
    private String databaseName;
    private String collectionName;
    private String filePath;
    private String fileName;
    private Bookmark bookmark;
    /**
     * Null means not yet computed; updateCollectionFlag fills it from connection.isCapped at most
     * once while it stays non-null.
     */
    private Boolean collectionFlag;
    private String fallbackName;
    /**
     * True while a trailing "*" has been appended to the title by setModified.
     */
    private boolean modified;
    private boolean isFile = false;

    /**
     * Copy menu on nameLabel; disposed and set to null whenever the display name is empty.
     */
    private Menu nameMenu;

    private ObjectType objectType;

    protected BreadcrumbComposite(Composite parent, int style, Connection conn, String databaseName, String collectionName, Optional<String> filePath) {
        super(parent, style);
        this.connection = conn;
        this.databaseName = databaseName;
        this.collectionName = collectionName;

        // Runs before any widget exists, so every setExcluded call inside it hits a null control
        // and returns; only the layout call has an effect.
        updateVisibility();

        // filePath stays null when the Optional is empty, which makes initialize build the
        // bookmark row instead of the index row.
        filePath.ifPresent(file -> this.filePath = file);
    }

    protected void initialize(ObjectType objectType) {

        this.objectType = objectType;

        // The build order fixes the left-to-right order of widgets in this composite, and later
        // rows rely on fields set by earlier ones.
        buildNameRow();
        buildServerRow();
        buildDatabaseRow();
        buildTypeRow(objectType);
        if (filePath != null) {
            buildIndexRow();
        } else {
            buildBookmarkRow();
        }

        // Disposing this composite clears the stored state and disposes the breadcrumb widgets and
        // containers.
        this.addDisposeListener(e -> clear());
    }

    private void buildNameRow() {
        userIcon = new Label(this, SWT.NONE);
        userIcon.setImage(IconRegistry.getImage(IconKey.UserColor));
        userIcon.setLayoutData(GridDataBuilder.swtDefaults().create());

        nameLabel = new Label(this, SWT.NONE);
        nameLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(0, 1).grab(false, false).create());

        nameMenu = SwtUtils.attachCopyMenu(nameLabel);

        nameSeparator = createSeparator();
        createSpacer();

        // Applies the config name or cachedName; an empty result hides the user icon, label and
        // separator and disposes the copy menu.
        refreshName();
    }

    private void buildServerRow() {
        serverIcon = new Label(this, SWT.NONE);
        updateServerIcon();

        serverContainer = createServerContainer();
        serverSeparator = createSeparator();
        createSpacer();

        // With no database name the server segment ends without a separator.
        if (Strings.isNullOrEmpty(databaseName)) {
            setExcluded(serverSeparator, true);
        }
    }

    private void buildDatabaseRow() {
        databaseIcon = new Label(this, SWT.NONE);
        databaseIcon.setImage(IconRegistry.getImage(IconKey.Database));

        databaseContainer = createDatabaseContainer();

        if (Strings.isNullOrEmpty(databaseName)) {
            // Only the icon is excluded; the container built by createDatabaseContainer is left as
            // the subclass made it.
            setExcluded(databaseIcon, true);
        }


        databaseSeparator = createSeparator();
        // The spacer after the database separator is stored as collectionSeparator, so
        // updateVisibility hides it together with the collection segment.
        collectionSeparator = createSpacer();

        // The collection icon and container are still null here, so only the two new separators
        // are affected.
        updateVisibility();
    }

    public void disposeServerRow() {
        // dispose the widgets created by buildServerRow
        serverIcon.dispose();
        disposeChildren(serverContainer);
        // isServerRowDisposed tests this separator, so disposing it is what makes that check
        // report true.
        serverSeparator.dispose();
    }

    public boolean isServerRowDisposed() {
        // check if serverRow disposed
        return serverSeparator.isDisposed();
    }

    public void hideSeparators() {
        // show the serverSeparator and databaseSeparator
        setExcluded(serverSeparator, false);
        setExcluded(databaseSeparator, false);
    }

    /**
     * Each separator gets default GridData, which setExcluded needs to remove it from the layout
     * rather than just hide it.
     */
    private Label createSeparator() {
        Label separator = new Label(this, SWT.NONE);
        separator.setImage(IconRegistry.getImage(IconKey.BreadcrumbSeparator));
        separator.setLayoutData(GridDataBuilder.swtDefaults().create());
        return separator;
    }

    /**
     * Spacers get no layout data, so setExcluded only toggles their visibility and they keep their
     * space.
     */
    private Label createSpacer() {
        return new Label(this, SWT.NONE);
    }


    public Boolean getCollectionFlag() {
        return collectionFlag;
    }

    /**
     * Setting a non-null value before updateCollectionFlag runs skips the isCapped query.
     */
    public void setCollectionFlag(Boolean collectionFlag) {
        this.collectionFlag = collectionFlag;
    }


    private void buildTypeRow(ObjectType objectType) {
        collectionIcon = new Label(this, SWT.NONE);

        // Both collection types go through updateCollectionFlag, which sets the collection image;
        // views get the view icon, and any other type, including null, gets the GridFS bucket
        // icon.
        if (ObjectType.COLLECTION.equals(objectType) ||
                ObjectType.COLLECTION_MODIFIABLE.equals(objectType)) {

            updateCollectionFlag();

        } else if (ObjectType.VIEW.equals(objectType)) {
            collectionIcon.setImage(IconRegistry.getImage(IconKey.View));
        } else {
            collectionIcon.setImage(IconRegistry.getImage(IconKey.GridFsBucket));
        }

        collectionContainer = createCollectionContainer(objectType);

        // Now that the collection icon and container exist, an empty collection name hides them
        // along with both separators.
        updateVisibility();
    }

    /**
     * The index row's separator, spacer and icon are never excluded, so they stay visible whatever
     * the collection name.
     */
    private void buildIndexRow() {
        Label separator = createSeparator();
        Label spacer = createSpacer();

        Label indexTypeIcon = new Label(this, SWT.NONE);
        indexTypeIcon.setImage(IconRegistry.getImage(IconKey.Index));

        indexContainer = createIndexContainer();

    }

    private void buildBookmarkRow() {
        bookmarkSeparator = createSeparator();
        Label spacer = createSpacer();
        // Three columns hold the bookmark icon, the title container and the lock icon, in that
        // order.
        Composite panel = new Composite(this, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.swtDefaults().numColumns(3).create());
        panel.setLayoutData(GridDataBuilder.swtDefaults().create());
        bookmarkIcon = new Label(panel, SWT.NONE);
        bookmarkIcon.setImage(IconRegistry.getImage(IconKey.LoadBookmark));

        bookmarkContainer = createBookmarkContainer(panel);

        lockIcon = new Label(panel, SWT.NONE);
        lockIcon.setImage(IconRegistry.getImage(IconKey.LockLocked));

        // The row stays hidden until setFile or setBookmark supplies a title.
        setExcluded(bookmarkSeparator, true);
        setExcluded(bookmarkIcon, true);
        setExcluded(lockIcon, true);
    }

    protected abstract Composite createServerContainer();

    protected abstract Composite createDatabaseContainer();

    protected abstract Composite createCollectionContainer(ObjectType objectType);

    protected abstract Composite createIndexContainer();

    public abstract void refresh();

    /**
     * setFile, setBookmark and setModified all write to titleText, which is created only by this
     * default implementation.
     */
    protected Composite createBookmarkContainer(Composite panel) {
        Composite titlePanel = new Composite(panel, SWT.NONE);

        titleText = new StyledMessageText(titlePanel, SWT.NONE);
        titleText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        titlePanel.setLayout(GridLayoutBuilder.fillDefaults().create());

        Menu titleMenu = SwtUtils.attachCopyMenu(titleText);

        return titlePanel;
    }

    public abstract void applyConnection(Connection conn);

    /**
     * The connection's config name wins; otherwise the last cached name is used, or "" when none
     * was ever set.
     */
    protected String getDisplayName() {
        if (connection != null && connection.getConfig() != null) {
            return connection.getConfig().getName();
        }

        return Objects.requireNonNullElse(cachedName, "");
    }

    protected void refreshName() {
        setDisplayName(getDisplayName());
    }

    protected void setDisplayName(String name) {
        // cachedName is not cleared here, so after the connection becomes null, refreshName shows
        // the last name again.
        if (Strings.isNullOrEmpty(name)) {
            nameLabel.setText("");

            setExcluded(userIcon, true);
            setExcluded(nameLabel, true);
            setExcluded(nameSeparator, true);
            if (nameMenu != null) {
                nameMenu.dispose();
            }
            nameMenu = null;

        } else {
            cachedName = name;

            nameLabel.setText(name);

            setExcluded(userIcon, false);
            setExcluded(nameLabel, false);
            setExcluded(nameSeparator, false);

            nameMenu = SwtUtils.attachCopyMenu(nameLabel);
        }
    }

    /**
     * Visibility is always toggled, but GridData.exclude is set only when the layout data is
     * GridData; callers must re-layout for the change to take effect.
     */
    protected void setExcluded(Control control, boolean excluded) {
        if (control == null) {
            return;
        }
        control.setVisible(!excluded);
        if (!(control.getLayoutData() instanceof GridData)) {
            return;
        }
        ((GridData) control.getLayoutData()).exclude = excluded;
    }

    private void clear() {

        // setCollectionName also runs updateVisibility, which re-lays out the composite as it is
        // being disposed.
        this.objectType = null;
        this.setConnection(null);
        this.setDatabaseName(null);
        this.setCollectionName(null);
        this.setFilePath(null);

        // dispose the breadcrumb widgets
        userIcon.dispose();
        nameLabel.dispose();
        serverIcon.dispose();
        databaseIcon.dispose();
        collectionIcon.dispose();

        if (nameMenu != null) {
            nameMenu.dispose();
        }

        disposeChildren(serverContainer);
        disposeChildren(databaseContainer);
        disposeChildren(collectionContainer);
        disposeChildren(indexContainer);

        disposeChildren(bookmarkContainer);

    }

    /**
     * A null or already disposed composite is ignored, so the server container disposed earlier by
     * disposeServerRow is skipped by clear.
     */
    private void disposeChildren(Composite comp) {
        if (comp == null || comp.isDisposed()) {
            return;
        }

        for (var child : comp.getChildren()) {
            child.dispose();
        }
        comp.dispose();
    }

    public void updateServerIcon() {
        // The icon may already be disposed by clear or disposeServerRow, in which case nothing
        // changes.
        if (!serverIcon.isDisposed()) {
            if (connection != null) {
                // The disconnected look is chosen only when the READ_ONLY_LOCK feature is on and
                // the connection config is read-only.
                boolean isDisconnected = AppRuntime.hasFeature(Feature.READ_ONLY_LOCK) &&
                        connection.getConfig().isReadOnly();

                serverIcon.setImage(ProgressOptions.getServerImage(isDisconnected));
            } else {
                serverIcon.setImage(IconRegistry.getImage(IconKey.Server));
            }
        }
    }

    public void updateCollectionFlag() {

        // Stays null when there is no connection; once computed, later calls reuse the value.
        if (collectionFlag == null && connection != null) {
            collectionFlag = connection.isCapped(databaseName, collectionName);
        }
        updateCollectionIcon(collectionFlag);
    }

    private void updateCollectionIcon(Boolean isCapped) {
        collectionIcon.setImage(IconRegistry.getImage(IconKey.Collection));
    }

    protected static int iconSize = 18;

    public Connection getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isFile() {
        return isFile;
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    protected String getFallbackName() {
        // An empty or null fallback name is replaced per call by the config display name without
        // being stored; with no connection the field is returned as is.
        if (Strings.isNullOrEmpty(fallbackName) && connection != null) {
            return connection.getConfig().getDisplayName();
        }

        return fallbackName;
    }

    protected Composite getServerContainer() {
        return serverContainer;
    }

    protected Composite getDatabaseContainer() {
        return databaseContainer;
    }

    protected Composite getCollectionContainer() {
        return collectionContainer;
    }

    protected Composite getIndexContainer() {
        return indexContainer;
    }

    protected Label getServerIcon() {
        return serverIcon;
    }

    protected Label getDatabaseIcon() {
        return databaseIcon;
    }

    protected Label getCollectionIcon() {
        return collectionIcon;
    }

    protected ObjectType getObjectType() { return objectType; }

    protected void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Re-running updateVisibility keeps the collection segment in step with the name;
     * setDatabaseName has no such effect.
     */
    protected void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
        this.updateVisibility();
    }

    protected void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    protected void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    protected void updateVisibility() {
        // For example, "orders" shows the collection icon, container and both separators, while
        // null or "" hides all four.
        boolean visible = !Strings.isNullOrEmpty(collectionName);

        setExcluded(collectionContainer, !visible);
        setExcluded(collectionIcon, !visible);

        setExcluded(databaseSeparator, !visible);
        setExcluded(collectionSeparator, !visible);

        // Re-lays out all descendants because excluded controls change the sizes of the rows.
        layout(true, true);
    }

    public void setFile(String filePath) {
        // Resetting the flag means the next setModified(true) appends "*" to the new title.
        modified = false;
        // A blank path leaves file mode and hides the title row; the stored bookmark is not
        // changed in this branch.
        if (StringUtils.isBlank(filePath)) {
            isFile = false;

            setExcluded(bookmarkSeparator, true);
            setExcluded(bookmarkIcon, true);
            setExcluded(lockIcon, true);

            titleText.setText("");

            fileName = null;

            layout(true, true);

            refresh();

            return;
        }

        isFile = true;
        bookmark = null;

        setExcluded(bookmarkSeparator, false);
        setExcluded(bookmarkIcon, false);
        setExcluded(lockIcon, false);

        File file = new File(filePath);

        // The title shows the raw file name while fileName keeps its localized form; for
        // "/tmp/q.js" the title reads "q.js" and fileName holds Localizer.localize("q.js").
        fileName = file.getName();
        titleText.setText(fileName);
        fileName = Localizer.localize(fileName);

        bookmarkIcon.setImage(IconRegistry.getImage(IconKey.File));

        // Files get no lock image, but the lock label still takes its space in the panel.
        lockIcon.setImage(null);

        refresh();

        // refresh runs before updateVisibility, so the subclass sees the new title state before
        // the layout pass.
        updateVisibility();
    }

    public void setBookmark(Bookmark bookmark) {
        modified = false;
        isFile = false;
        this.bookmark = bookmark;

        // A null bookmark hides the title row and clears the title and fileName, as a blank file
        // path does.
        if (bookmark == null) {

            setExcluded(bookmarkSeparator, true);
            setExcluded(bookmarkIcon, true);
            setExcluded(lockIcon, true);

            titleText.setText("");

            fileName = null;

            layout(true, true);

            refresh();

            return;
        }

        setExcluded(bookmarkSeparator, false);
        setExcluded(bookmarkIcon, false);
        setExcluded(lockIcon, false);

        fileName = bookmark.getFileName();
        titleText.setText(bookmark.getName());

        IconKey icon = IconKey.LoadBookmark;
        // The icon is picked by matching the bookmark's typeId; an unmatched type keeps the
        // generic load-bookmark icon.
        if (CollectionTypeId.typeId().equals(bookmark.getTypeId())) {
            icon = IconKey.Query;
        } else if (SqlTabType.typeId().equals(bookmark.getTypeId())) {
            icon = IconKey.SQL;
        } else if (AggregationType.typeId().equals(bookmark.getTypeId())) {
            icon = IconKey.Aggregation;
        } else if (ScriptType.typeId().equals(bookmark.getTypeId())) {
            icon = IconKey.IntelliShell;
        }

        bookmarkIcon.setImage(IconRegistry.getImage(icon));

        // The lock image is shown only when the bookmark's access does not allow editing.
        lockIcon.setImage(QueryFolderActions.canEdit(bookmark.getAccess()) ? null :
                IconRegistry.getImage(IconKey.LockLocked));

        refresh();

        updateVisibility();
    }

    public void setModified(boolean modified) {
        String text = titleText.getText();

        // Nothing changes when the state is already the requested one or the title is blank, so
        // repeated calls do not stack "*" marks.
        if (this.modified != modified && !StringUtils.isBlank(text)) {
            this.modified = modified;

            if (modified) {
                titleText.setText(titleText.getText() + "*");
            } else {
                // Drops the last character, the "*" added earlier: "Report*" becomes "Report".
                titleText.setText(text.substring(0, text.length() - 1));
            }

            layout(true, true);
        }
    }
}
