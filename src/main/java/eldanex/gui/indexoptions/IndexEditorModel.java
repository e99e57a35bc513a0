/*
 * Holds the fixed settings of one index editor session: create, edit or view mode, the server
 * version, the index document and name, and whether the index is clustered. It derives the dialog
 * title and the confirm button text from the mode flags. The definition model is the only part set
 * after construction, and it stays null until setDefinitionModel is called. Listeners are notified
 * through the two fire methods, which pass a normal or a forced index-info change item to the base
 * class.
 */
package eldanex.gui.indexoptions;

import t3.eldanex.gui.editors.EditorModelBase;
import t3.eldanex.gui.index.ContextItem;
import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.utils.connman.version.MongoServerVersion;
import app.utils.document.DocumentField;

public class IndexEditorModel extends EditorModelBase {

    /**
     * Stays null until setDefinitionModel is called; the getter returns whatever was last set.
     */
    private IndexDefinitionModel definitionModel;

    private final boolean createMode;
    private final boolean readOnly;
    private final MongoServerVersion serverConnection;
    private final DocumentField indexDocument;
    private final String indexName;
    private final String buttonText;
    private String title;
    private final boolean clustered;

    public IndexEditorModel(boolean createMode, boolean readOnly, MongoServerVersion serverConnection,
            DocumentField indexDocument, String indexName, final boolean clustered, boolean markClustered) {
        this.createMode = createMode;
        this.readOnly = readOnly;
        this.serverConnection = serverConnection;
        this.indexDocument = indexDocument;
        this.indexName = indexName;
        // readOnly is checked before createMode here. With readOnly true the text is "OK" even in
        // create mode. With false/true it is "Create index", and with false/false it is "Drop and
        // recreate index".
        this.buttonText = readOnly ? "OK" : createMode ? "Create index" : "Drop and recreate index";
        // The title checks createMode first, the reverse of the button text. So createMode true
        // with readOnly true gives the title "Add index" while the button reads "OK".
        this.title = createMode ? "Add index" : readOnly ? "View details" : "Edit index";
        // append (Clustered Index) to the title if indicated
       if (markClustered) {
            this.title += " (Clustered Index)";
        } 
       this.clustered = clustered;
    }
    /**
     * Same as the full constructor with markClustered false, so the title never gets the clustered
     * suffix.
     */
    public IndexEditorModel(boolean createMode, boolean readOnly, MongoServerVersion serverConnection,
            DocumentField indexDocument, String indexName, final boolean clustered) {
        this(createMode, readOnly, serverConnection, indexDocument, indexName, clustered, false);
    }

    public void setDefinitionModel(IndexDefinitionModel model) {
        this.definitionModel = model;
    }

    public IndexDefinitionModel getDefinitionModel() {
        return definitionModel;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isCreateMode() {
        return createMode;
    }

    public MongoServerVersion getServerConnection() {
        return serverConnection;
    }

    public DocumentField getIndexDocument() {
        return indexDocument;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getTitle() {
        return title;
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isClustered() {
        return clustered;
    }
    /**
     * True for a server that reports 4.4 or later. A null server version fails here with a
     * NullPointerException.
     */
    public boolean isServerAtLeast44() {
        return serverConnection.isAtLeast(MongoServerVersion.of(4, 4));
    }

    public void fireIndexInfoChanged() {
        fire(ContextItem.INDEX_INFO_CHANGED);
    }

    public void fireIndexInfoChangedForced() {
        fire(ContextItem.INDEX_INFO_CHANGED_FORCEFUL);
    }

}
