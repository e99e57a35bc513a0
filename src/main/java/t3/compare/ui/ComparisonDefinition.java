/*
 * Keeps the collection pairs of a comparison tab and the source and target connection ids, for
 * both the UI and saving. Rows come from connectItems, or from fromMap, whose rows get tree items
 * and colours later in restoreViewers. The find and can methods search the rows linearly and match
 * a collection by connection id, database name and collection name. toMap and fromMap convert the
 * whole definition to maps and lists of strings, numbers and booleans, and copy goes through both.
 */
package t3.compare.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

import app.diff.row.TreeDiffRow;
import app.evnorio.DiffRecord;
import app.evnorio.DiffRowBase;
import app.evnorio.FieldFilters;
import t3.compare.model.FieldMode;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/**
 * The collection pairs of a Data Compare &amp; Sync tab: one row per source collection paired with a target
 * collection, each with its comparison options and a colour that marks both ends in the trees, plus the ids of the
 * source and target connections in use.
 */
public class ComparisonDefinition {

    /**
     * Eight fixed colours; colors turns them into SWT Colors once, and every row receives that
     * same list.
     */
    private static final RGB[] PALETTE = {
        new RGB(255, 224, 178), new RGB(200, 230, 201), new RGB(187, 222, 251), new RGB(248, 187, 208),
        new RGB(225, 190, 231), new RGB(255, 249, 196), new RGB(178, 235, 242), new RGB(215, 204, 200)
    };

    /**
     * Raw list of TreeDiffRow objects that is handed out directly to the table, so changes to it
     * show after a refresh.
     */
    private final List comparisons = new ArrayList<>();
    private List<UUID> sourceIds = new ArrayList<>();
    private List<UUID> targetIds = new ArrayList<>();
    /**
     * Created lazily with the first display that needs it and then kept for the life of this
     * object.
     */
    private List colors;

    public ComparisonDefinition() {
    }

    /** The rows (TreeDiffRow); the comparison table shows this very list. */
    public List getComparisons() {
        return comparisons;
    }

    /** The pairs to compare, with their options. */
    public List getPairs() {
        // Returns the same list object as getComparisons, not a copy.
        return comparisons;
    }

    public List<UUID> getSourceIds() {
        return sourceIds;
    }

    public void setSourceIds(List sourceIds) {
        // Entries may be UUIDs or strings, and a null list becomes an empty one.
        this.sourceIds = ids(sourceIds);
    }

    public List<UUID> getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(List targetIds) {
        this.targetIds = ids(targetIds);
    }

    /** The row whose source is the collection, or null. */
    public TreeDiffRow findSourceRow(CollectionTarget collection) {
        // Returns the first row whose source record matches the collection; a later row with the
        // same source is never found here.
        for (TreeDiffRow row : (List<TreeDiffRow>) comparisons) {
            if (matches(row.getSourceRecord(), collection)) {
                return row;
            }
        }
        return null;
    }

    /** The row whose target is the collection, or null. */
    public TreeDiffRow findTargetRow(CollectionTarget collection) {
        for (TreeDiffRow row : (List<TreeDiffRow>) comparisons) {
            if (matches(row.getTargetRecord(), collection)) {
                return row;
            }
        }
        return null;
    }

    /** True when the source collection is already paired, so it can't be dragged again. */
    public boolean canDragCollection(CollectionTarget collection) {
        // Checks both ends, so a collection used as the source or the target of any row makes this
        // true.
        return findSourceRow(collection) != null || findTargetRow(collection) != null;
    }

    /** True when every collection of the database is already paired, so dragging it adds nothing. */
    public boolean canDragDatabase(ContainerNode database) {
        // Only CollectionTarget children are considered, so a database without collections gives
        // true.
        List<ConnectionTab> collections = database.getCollectionsGroup().getChildren();
        for (ConnectionTab child : collections) {
            if (child instanceof CollectionTarget && findSourceRow((CollectionTarget) child) == null) {
                return false;
            }
        }
        return true;
    }

    /** True when dropping the source database on the target one would pair nothing new. */
    public boolean canDropDatabase(ContainerNode source, ContainerNode target) {
        // Returns false as soon as an unpaired source collection has an unpaired target collection
        // of the same name. Example: source {a, b} with a paired and target {b} unpaired gives
        // false; if target b is already paired it gives true.
        for (ConnectionTab s : source.getCollectionsGroup().getChildren()) {
            if (!(s instanceof CollectionTarget) || findSourceRow((CollectionTarget) s) != null) {
                continue;
            }
            for (ConnectionTab t : target.getCollectionsGroup().getChildren()) {
                if (t instanceof CollectionTarget && Objects.equals(s.getName(), t.getName())
                        && findTargetRow((CollectionTarget) t) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pairs the source collection item with the target collection item: documents matched on _id, all fields
     * compared. Nothing happens when the source collection is already paired.
     */
    public void connectItems(TreeItem sourceItem, TreeItem targetItem) {
        // Only the source is checked, so one target collection can end up paired with several
        // sources.
        if (findSourceRow((CollectionTarget) sourceItem.getData()) != null) {
            return;
        }
        // The new row gets empty field filters, ALL_FIELDS mode and the shared colour list created
        // on the source item's display.
        comparisons.add(new TreeDiffRow(sourceItem, "{}", "{}", targetItem, "{}", "{}", true, new FieldFilters(),
                FieldMode.ALL_FIELDS, new FieldFilters(), new FieldFilters(), colors(sourceItem.getDisplay())));
    }

    public void removeRow(TreeDiffRow row) {
        // Removing a row that isn't in the list changes nothing, and the table shows the change
        // only after refreshTable.
        comparisons.remove(row);
    }

    /** Puts a changed row (its options edited) in place of the old one. */
    public void replaceRow(TreeDiffRow oldRow, TreeDiffRow newRow) {
        // The new row is set in place so it keeps its position; an unknown old row leaves the list
        // unchanged.
        int index = comparisons.indexOf(oldRow);
        if (index >= 0) {
            comparisons.set(index, newRow);
        }
    }

    public void refreshTable(TableViewer viewer) {
        // SWT throws when a disposed widget is used, so null and disposed viewers are skipped.
        if (viewer != null && !viewer.getTable().isDisposed()) {
            viewer.refresh();
        }
    }

    /**
     * Gives restored rows (read from a saved task, without tree items) the items of their collections, which the
     * trees have expanded by now, and a colour; rows whose collections are not in the trees keep no items.
     */
    public void restoreViewers(TreeViewer sourceTree, TreeViewer targetTree, TableViewer table, Composite overlay) {
        for (int i = 0; i < comparisons.size(); i++) {
            TreeDiffRow row = (TreeDiffRow) comparisons.get(i);
            // Rows whose two items both exist and are alive are left as they are; all others are
            // rebuilt.
            if (row.hasBothItems() && !row.getSourceItem().isDisposed() && !row.getTargetItem().isDisposed()) {
                continue;
            }
            // Searches the items that exist in each tree, depth-first; an item that isn't found
            // comes back as null and the row is rebuilt with that null item.
            TreeItem sourceItem = findItem(sourceTree.getTree().getItems(), row.getSourceRecord());
            TreeItem targetItem = findItem(targetTree.getTree().getItems(), row.getTargetRecord());
            // Every option of the old row is carried over and only the items and colours are new;
            // set keeps the index, so table order stays.
            comparisons.set(i, new TreeDiffRow(sourceItem, row.getSourceRecord(), targetItem, row.getTargetRecord(),
                    row.matchAllFields(), row.matchFields(), row.mode(), row.ignoredFields(), row.specificFields(),
                    row.batchSize(), row.treatNumbersEqually(), row.compareFloatsWithTolerance(), row.floatTolerance(),
                    colors(sourceTree.getTree().getDisplay()), row.treatNullAsMissing()));
        }
        if (table != null && !table.getTable().isDisposed()) {
            // The input is set after the loop, so the table shows the rebuilt rows.
            table.setInput(comparisons);
        }
        if (overlay != null && !overlay.isDisposed()) {
            overlay.redraw();
        }
    }

    private static TreeItem findItem(TreeItem[] items, DiffRecord record) {
        for (TreeItem item : items) {
            // A disposed item is skipped together with its subtree.
            if (item.isDisposed()) {
                continue;
            }
            if (item.getData() instanceof CollectionTarget && matches(record, (CollectionTarget) item.getData())) {
                return item;
            }
            TreeItem found = findItem(item.getItems(), record);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean matches(DiffRecord record, CollectionTarget collection) {
        // A null record or a null collection never matches.
        if (record == null || collection == null) {
            return false;
        }
        // A collection without a connection matches only a record whose connection id is null.
        UUID id = collection.getConnection() == null ? null : collection.getConnection().getId();
        return Objects.equals(record.getConnectionId(), id)
                && Objects.equals(record.getDatabase(), collection.getDatabaseName())
                && Objects.equals(record.getCollection(), collection.getName());
    }

    private List colors(Display display) {
        if (colors == null) {
            colors = new ArrayList<>();
            for (RGB rgb : PALETTE) {
                colors.add(new Color(display, rgb));
            }
        }
        return colors;
    }

    // ------------------------------------------------------------ saving

    public ComparisonDefinition copy() {
        // Goes through toMap and fromMap, so the copy holds its own lists and new row objects.
        return fromMap(toMap());
    }

    public Map toMap() {
        Map map = new HashMap();
        List ids = new ArrayList();
        // UUIDs are stored as strings, and ids turns them back when the map is read.
        sourceIds.forEach(id -> ids.add(id.toString()));
        map.put("sourceConnectionIds", ids);
        List tids = new ArrayList();
        targetIds.forEach(id -> tids.add(id.toString()));
        map.put("targetConnectionIds", tids);
        List rows = new ArrayList();
        for (DiffRowBase row : (List<DiffRowBase>) comparisons) {
            Map r = new HashMap();
            r.put("source", row.getSourceRecord().toMap());
            r.put("target", row.getTargetRecord().toMap());
            r.put("matchAllFields", row.matchAllFields());
            r.put("matchFields", filters(row.matchFields()));
            // A null mode is saved as ALL_FIELDS, so fromMap always finds a mode name.
            r.put("mode", (row.mode() == null ? FieldMode.ALL_FIELDS : row.mode()).name());
            r.put("ignoredFields", filters(row.ignoredFields()));
            r.put("specificFields", filters(row.specificFields()));
            r.put("batchSize", row.batchSize());
            r.put("treatNumbersEqually", row.treatNumbersEqually());
            r.put("compareFloatsWithTolerance", row.compareFloatsWithTolerance());
            r.put("floatTolerance", row.floatTolerance());
            r.put("treatNullAsMissing", row.treatNullAsMissing());
            rows.add(r);
        }
        map.put("comparisons", rows);
        return map;
    }

    public static ComparisonDefinition fromMap(Map map) {
        ComparisonDefinition set = new ComparisonDefinition();
        if (map == null) {
            // A null map gives an empty definition with no ids and no rows.
            return set;
        }
        set.sourceIds = ids((List) map.get("sourceConnectionIds"));
        set.targetIds = ids((List) map.get("targetConnectionIds"));
        List rows = (List) map.get("comparisons");
        if (rows != null) {
            for (Map r : (List<Map>) rows) {
                // Missing values fall back to defaults: booleans to false unless stored as
                // Boolean.TRUE, filters to empty lists, batchSize to 0 and floatTolerance to NaN.
                DiffRowBase base = new DiffRowBase(DiffRecord.fromMap((Map) r.get("source")),
                        DiffRecord.fromMap((Map) r.get("target")), Boolean.TRUE.equals(r.get("matchAllFields")),
                        FieldFilters.fromMaps(list(r.get("matchFields"))), FieldMode.valueOf((String) r.get("mode")),
                        FieldFilters.fromMaps(list(r.get("ignoredFields"))),
                        FieldFilters.fromMaps(list(r.get("specificFields"))), number(r.get("batchSize")).intValue(),
                        Boolean.TRUE.equals(r.get("treatNumbersEqually")),
                        Boolean.TRUE.equals(r.get("compareFloatsWithTolerance")),
                        r.get("floatTolerance") == null ? Double.NaN : number(r.get("floatTolerance")).doubleValue(),
                        Boolean.TRUE.equals(r.get("treatNullAsMissing")));
                // The row is built from its options only; restoreViewers later looks up its tree
                // items.
                set.comparisons.add(new TreeDiffRow(base));
            }
        }
        return set;
    }

    private static List filters(FieldFilters filters) {
        // Null filters become an empty list, so the saved map never holds null for them.
        return filters == null ? new ArrayList() : filters.toMaps();
    }

    private static List list(Object value) {
        return value instanceof List ? (List) value : new ArrayList();
    }

    private static Number number(Object value) {
        // Anything that isn't a Number, null included, reads as 0.
        return value instanceof Number ? (Number) value : 0;
    }

    private static List<UUID> ids(List values) {
        List<UUID> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                // UUID.fromString throws IllegalArgumentException on a malformed string, so one
                // bad saved id ends the whole read.
                ids.add(value instanceof UUID ? (UUID) value : UUID.fromString(value.toString()));
            }
        }
        return ids;
    }

    /** One line per pair, e.g. "db.a -> db.b". */
    public String getDescription() {
        StringBuilder text = new StringBuilder();
        for (DiffRowBase row : (List<DiffRowBase>) comparisons) {
            if (text.length() > 0) {
                text.append('\n');
            }
            // Uses the records' toString for both ends, and an empty row list gives an empty
            // string.
            text.append(row.getSourceRecord()).append(" -> ").append(row.getTargetRecord());
        }
        return text.toString();
    }

}
