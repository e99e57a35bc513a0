package t3.eldanex.gui.schema;

import org.bson.Document;

/**
 * Where the documents of a view or task come from, as the transfer wizard changes it: another source collection,
 * or a $lookup stage that joins a related collection.
 */
public interface SourceStage {

    /** Reads from the picked collection from now on. */
    void changeSource(CollectionSelection selection);

    /** Adds the stage ({"$lookup": body}) after the source. */
    void addLookup(Document lookupStage);
}
