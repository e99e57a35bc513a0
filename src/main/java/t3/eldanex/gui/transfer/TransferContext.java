/*
 * Shared state passed between the transfer wizard's pages. It holds the source connection,
 * database, collection name and DocumentField, the source and lookup stages, the picked
 * collection, the page options, the mode and an optional target location. Pages read the mode to
 * route navigation and write the selected item as the user picks. Only mode and selectedItem have
 * setters; the other fields are set by a constructor and never reassigned.
 */
package t3.eldanex.gui.transfer;

import t3.eldanex.gui.schema.CollectionSelection;
import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.SourceStage;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;

public class TransferContext {

    // ====================================================
    // Members
    // ====================================================
    private DocumentField collectionPage;
    private Connection connection;
    private String database;
    private String collectionName;
    private LookupStage lookup;
    private SourceStage sourceStage;
    private CollectionSelection selectedItem;
    /**
     * Created at declaration, so getOptions never returns null, whichever constructor ran.
     */
    private PageOptions options = new PageOptions();

    /**
     * Defaults to CHANGE_SOURCE, so pages route as in that mode until setMode is called.
     */
    private TransferMode mode = TransferMode.CHANGE_SOURCE;
    private Connection targetConnection;
    private String targetDatabase;
    private String targetCollection;

    /**
     * Leaves every field null except options and mode, including lookup.
     */
    public TransferContext() {
    }

    /**
     * Starts with an empty LookupStage; the target fields stay null.
     */
    public TransferContext(DocumentField collectionPage, SourceStage sourceStage, Connection connection, String database, String collectionName) {
        this.collectionPage = collectionPage;
        this.sourceStage = sourceStage;
        this.connection = connection;
        this.database = database;
        this.collectionName = collectionName;
        this.lookup = new LookupStage();
    }

    /**
     * Same as the five-argument form, except that the lookup stage starts with the given from
     * value.
     */
    public TransferContext(DocumentField collectionPage, SourceStage sourceStage, Connection connection, String database, String collectionName, String from) {
        this.collectionPage = collectionPage;
        this.sourceStage = sourceStage;
        this.connection = connection;
        this.database = database;
        this.collectionName = collectionName;
        this.lookup = new LookupStage(from);
    }

    /**
     * Also stores the target location and seeds the lookup's from with targetCollection, so
     * getLookup().getFrom() equals getTargetCollection() until setFrom changes it.
     */
    public TransferContext(DocumentField collectionPage, SourceStage sourceStage, Connection connection, String database, String collectionName, Connection targetConnection, String targetDatabase, String targetCollection) {
        this.collectionPage = collectionPage;
        this.sourceStage = sourceStage;
        this.connection = connection;
        this.database = database;
        this.collectionName = collectionName;
        this.targetConnection = targetConnection;
        this.targetDatabase = targetDatabase;
        this.targetCollection = targetCollection;
        this.lookup = new LookupStage(targetCollection);
    }

    // ====================================================
    // Methods
    // ====================================================
    public CollectionSelection getSelectedItem() {
        return selectedItem;
    }

    /**
     * Null is accepted and clears the choice; CollectionSelectionPage then reports itself
     * incomplete.
     */
    public void setSelectedItem(final CollectionSelection selectedItem) {
        this.selectedItem = selectedItem;
    }

    public DocumentField getCollectionPage() {
        return collectionPage;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public LookupStage getLookup() {
        return lookup;
    }

    public PageOptions getOptions() {
        return options;
    }

    public SourceStage getSourceStage() {
        return sourceStage;
    }

    public TransferMode getMode() {
        return mode;
    }

    public void setMode(TransferMode mode) {
        this.mode = mode;
    }

    public Connection getTargetConnection() {
        return targetConnection;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public String getTargetCollection() {
        return targetCollection;
    }
}
