/*
 * Collects conflicting items while a check runs; prepare then sorts them and derives a title and a
 * query for them. Title and filter are only meaningful after prepare: before it the title is empty
 * and the filter, an empty document, matches every document. Items added after prepare are not
 * reflected in title or filter until prepare runs again.
 */
package t3.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bson.Document;

import t3.capture.ActionType;

/**
 * The documents of a history entry that cannot be restored safely because they changed since the
 * entry was recorded (or, after a delete, a document with the same _id exists again).
 */
public class ConflictSet {

    /**
     * One conflicting document: what restoring writes, what the collection holds now (null when
     * the document is gone) and why the two clash.
     */
    public record Item(Object id, Document restored, Document live, String reason) {
        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    private final ActionType actionType;
    private final List<Item> items = new ArrayList<>();
    private String title = "";
    private Document filter = new Document();

    public ConflictSet(ActionType actionType) {
        this.actionType = actionType;
    }

    public void add(Item item) {
        items.add(item);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    public ActionType getActionType() {
        return actionType;
    }

    /**
     * Orders the items by _id and works out the title and the filter of the live documents.
     */
    public void prepare() {
        // Sorted by the string form of each _id, so numeric ids order as text, e.g. 10 before 9.
        items.sort(Comparator.comparing(i -> String.valueOf(i.id())));
        List<Object> ids = new ArrayList<>();
        for (Item item : items) {
            ids.add(item.id());
        }
        // An $in over all ids in sorted order; with no items the list is empty and the filter
        // matches nothing.
        filter = new Document("_id", new Document("$in", ids));
        String noun = items.size() == 1 ? "document" : "documents";
        // E.g. three items of a Delete entry give "3 deleted documents exist again in the
        // collection"; one item of any other action gives "1 document changed since the update was
        // recorded".
        title = actionType == ActionType.Delete
                ? items.size() + " deleted " + noun + " exist again in the collection"
                : items.size() + " " + noun + " changed since the update was recorded";
    }

    public String getTitle() {
        return title;
    }

    /** The query selecting the conflicting documents in the collection. */
    public Document getFilter() {
        return filter;
    }

    /** The _ids of the conflicting documents. */
    public List<Object> getIds() {
        // Built fresh on each call in the current item order, which follows the _id sorting only
        // once prepare has run.
        List<Object> ids = new ArrayList<>();
        for (Item item : items) {
            ids.add(item.id());
        }
        return ids;
    }
}
