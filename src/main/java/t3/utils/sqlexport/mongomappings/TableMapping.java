/*
 * Builds a tree of ParentMapping and ColumnMapping nodes for one collection from the sampled
 * fields and turns it into SqlTable objects. build shapes the tree by the current MappingOptions.
 * rebuild then makes the root table and one child table per array or embedded document kept as a
 * table, each linked to its parent by a foreign key column. Edits are followed by fireChanged,
 * which rebuilds and tells listeners. The schema is also kept as plain lists and maps, so a saved
 * or XStream-copied mapping can recreate its transient FieldPath and tables.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.thoughtworks.xstream.XStream;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.sqlexport.ExportSettings;
import t3.utils.sqlexport.SqlFormatter;
import t3.utils.sqlexport.model.ExportFieldList;
import t3.utils.sqlexport.model.FieldPath;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlComposer;
import t3.utils.sqlexport.model.SqlRecordSet;
import t3.utils.sqlexport.model.SqlTable;
import t3.veltavio.tosql.SqlType;

/**
 * How the documents of one collection become SQL tables: a tree of mappings made from the fields
 * found in sample documents (columns, embedded documents, arrays), which the user renames, retypes,
 * excludes and reorders; the tables and columns it makes; and the composing of documents into rows.
 * The option "keyField" names the document field that becomes the root table's primary key
 * ("_id" when not set).
 */
public class TableMapping {

    /** The option naming the field that keys the root table. */
    public static final String KEY_FIELD_OPTION = "keyField";

    /**
     * Kept as given; only the root node's name is sanitized.
     */
    private final String name;
    /** The sampled fields, as plain lists and maps that save with the mapping. */
    private final List<Map<String, Object>> schema;
    /**
     * Transient: after a saved mapping is read it stays null until getTable rebuilds it from
     * schema.
     */
    private transient FieldPath table;
    /**
     * Always a copy, so later changes to the caller's options do not touch this mapping.
     */
    private MappingOptions options;
    private int limit;
    private ParentMapping root;
    private Map<String, Object> previewOptions = new HashMap<>();
    private final TypeMapper typeMapper = new TypeMapper();
    /**
     * Transient and created on first use by listeners(), so copies and mappings read back start
     * without listeners.
     */
    private transient List<TableMappingListener> listeners;

    /**
     * @param name     the root table's name (usually the collection's)
     * @param fields   the fields found in the sample documents
     * @param defaults how documents become tables
     * @param limit    at most this many documents are exported; 0 for all
     */
    public TableMapping(String name, ExportFieldList fields, MappingOptions defaults, int limit) {
        this.name = name;
        // A null field list gives an empty tree whose root table holds only the generated id
        // column.
        this.table = new FieldPath(null, name, fields == null ? new ExportFieldList() : fields);
        this.schema = toPlain((ExportFieldList) table.getType());
        this.options = defaults == null ? new MappingOptions() : defaults.copy();
        this.limit = limit;
        buildTree();
    }

    private void buildTree() {
        root = new ParentMapping("", sanitize(name), ParentMapping.Kind.ROOT);
        // The root needs its owner before build, because addChild hands the parent's owner to each
        // new node; the second call below walks the finished tree once more.
        root.setOwnerRecursively(this);
        build(root, (ExportFieldList) getTable().getType(), "");
        root.setOwnerRecursively(this);
        rebuild();
    }

    private void build(ParentMapping parent, ExportFieldList fields, String prefix) {
        for (FieldPath field : fields) {
            String fieldName = field.getName();
            // The prefix is non-empty only inside flattened documents: "city" under flattened
            // "address" becomes column "address_city".
            String columnName = sanitize(prefix + fieldName);
            // Tables are named after the nearest table ancestor plus the prefixed field, e.g.
            // array table "tags" inside flattened "address" of root "users" gives
            // "users_address_tags".
            String tableName = sanitize(tableOf(parent).getName() + "_" + prefix + fieldName);
            Object type = field.getType();
            if (type instanceof ExportFieldList nested) {
                // A nested field list marked as a separate table is an array of documents: it gets
                // one row per element when arrays become tables, and otherwise the whole value
                // goes in a TEXT column.
                if (field.isSeparateTable()) {
                    if (options.isArraysAsTables()) {
                        ParentMapping array = new ParentMapping(fieldName, tableName, ParentMapping.Kind.ARRAY_TABLE);
                        parent.addChild(array);
                        build(array, nested, "");
                    } else {
                        parent.addChild(new ColumnMapping(fieldName, columnName, SqlType.TEXT));
                    }
                } else if (options.isFlattenDocuments()) {
                    ParentMapping document = new ParentMapping(fieldName, columnName, ParentMapping.Kind.FLATTENED);
                    parent.addChild(document);
                    // Children of a flattened document join the parent's table, so their column
                    // names carry this field's name as a prefix.
                    build(document, nested, prefix + fieldName + "_");
                } else {
                    ParentMapping document = new ParentMapping(fieldName, tableName, ParentMapping.Kind.DOCUMENT_TABLE);
                    parent.addChild(document);
                    build(document, nested, "");
                }
            } else if (type == FieldType.ARRAY && options.isArraysAsTables()) {
                ParentMapping array = new ParentMapping(fieldName, tableName, ParentMapping.Kind.ARRAY_TABLE);
                // An array of plain values gets a table with a value column; arrays of documents
                // leave the value type null.
                array.setValueType(SqlType.TEXT);
                parent.addChild(array);
            } else {
                parent.addChild(new ColumnMapping(fieldName, columnName,
                        type == FieldType.ARRAY ? SqlType.TEXT : SqlType.forFieldType((FieldType) type)));
            }
        }
    }

    private static ParentMapping tableOf(ParentMapping node) {
        ParentMapping current = node;
        while (current != null && !current.isTable()) {
            current = current.getParent();
        }
        // When no ancestor is a table, the node itself is returned, so names still have a base.
        return current == null ? node : current;
    }

    /** A name usable as a SQL identifier: letters, digits and underscores. */
    public static String sanitize(String text) {
        // Each disallowed character becomes one underscore, e.g. "first name" becomes
        // "first_name"; null or empty input gives "col".
        String cleaned = text == null ? "" : text.replaceAll("[^A-Za-z0-9_]", "_");
        return cleaned.isEmpty() ? "col" : cleaned;
    }

    public String getName() {
        return name;
    }

    /** The fields found in the sample documents, as the root of the schema. */
    public FieldPath getTable() {
        // Rebuilt lazily because the field is transient; the plain schema is the saved form.
        if (table == null) {
            ExportFieldList fields = new ExportFieldList();
            table = new FieldPath(null, name, fields);
            fromPlain(table, fields, schema);
        }
        return table;
    }

    /**
     * Each field becomes a map with "name" plus either "fields" and the "table" flag for nested
     * lists, or "type" with the enum name; any other type keeps only the name.
     */
    private static List<Map<String, Object>> toPlain(ExportFieldList fields) {
        List<Map<String, Object>> plain = new ArrayList<>();
        for (FieldPath field : fields) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("name", field.getName());
            if (field.getType() instanceof ExportFieldList nested) {
                entry.put("fields", toPlain(nested));
                entry.put("table", field.isSeparateTable());
            } else if (field.getType() instanceof FieldType type) {
                entry.put("type", type.name());
            }
            plain.add(entry);
        }
        return plain;
    }

    private static void fromPlain(FieldPath parent, ExportFieldList fields, List<Map<String, Object>> plain) {
        if (plain == null) {
            return;
        }
        for (Map<String, Object> entry : plain) {
            String fieldName = (String) entry.get("name");
            Object nested = entry.get("fields");
            // Entries with "fields" are nested lists, restored as separate tables when "table" is
            // true; the others get their type back, and a missing type becomes UNKNOWN.
            if (nested instanceof List<?> list) {
                ExportFieldList children = new ExportFieldList();
                FieldPath field = Boolean.TRUE.equals(entry.get("table")) ? FieldPath.separateTable(parent, fieldName, children)
                        : new FieldPath(parent, fieldName, children);
                fromPlain(field, children, (List<Map<String, Object>>) list);
                fields.add(field);
            } else {
                Object type = entry.get("type");
                fields.add(new FieldPath(parent, fieldName, type == null ? FieldType.UNKNOWN : FieldType.valueOf((String) type)));
            }
        }
    }

    public ParentMapping getRootSource() {
        return root;
    }

    public MappingOptions getOptions() {
        return options;
    }

    /** How documents become tables in this mapping. */
    public MappingOptions getMode() {
        return options;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public TypeMapper getTypeMapper() {
        return typeMapper;
    }

    /** Builds the mapping tree again with other options (the edits of the tree are lost). */
    public void applyOptions(MappingOptions newOptions) {
        this.options = newOptions == null ? new MappingOptions() : newOptions.copy();
        buildTree();
        // fireChanged then rebuilds once more and tells listeners, with the root as the source.
        fireChanged(root);
    }

    /** The options of the preview and export runs, e.g. the key field. */
    public Map<String, Object> getPreviewOptions() {
        return previewOptions;
    }

    public void setOptions(Map<String, Object> newOptions) {
        this.previewOptions = newOptions == null ? new HashMap<>() : new HashMap<>(newOptions);
        // Rebuilt because the key field option decides which column is the root table's primary
        // key.
        rebuild();
    }

    /** The document field that keys the root table. */
    public String getKeyField() {
        Object key = previewOptions.get(KEY_FIELD_OPTION);
        // A missing, non-string or blank option falls back to "_id".
        return key instanceof String text && !text.isBlank() ? text : "_id";
    }

    /** Uses the format of the export target for the types and rebuilds the tables. */
    public void setTarget(ExportSettings target) {
        if (target != null) {
            typeMapper.setFormatter(SqlFormatter.forFormat(target.getSqlFormat(), null));
        }
        // Rebuilt even for a null target, which keeps the current formatter.
        rebuild();
    }

    /** A copy that later edits of this one don't change (with the same format). */
    public TableMapping copy() {
        XStream xstream = new XStream();
        // XStream reads back only the types it is allowed to; these patterns allow this code's own
        // packages and the JDK's.
        xstream.allowTypesByWildcard(new String[] {"t3.**", "app.**", "java.**"});
        TableMapping copy = (TableMapping) xstream.fromXML(xstream.toXML(this));
        // XStream skips transient state, so the formatter is set by hand, owners are linked again
        // and the tables are rebuilt; the copy has no listeners.
        copy.typeMapper.setFormatter(typeMapper.getFormatter());
        copy.root.setOwnerRecursively(copy);
        copy.rebuild();
        return copy;
    }

    /**
     * A mapping of newly sampled fields that keeps the edits of this one (names, types, excluded
     * and moved nodes) for the fields found in both.
     */
    public TableMapping withTable(FieldPath newTable) {
        ExportFieldList fields = newTable == null ? new ExportFieldList() : (ExportFieldList) newTable.getType();
        TableMapping fresh = new TableMapping(name, fields, options, limit);
        fresh.previewOptions = new HashMap<>(previewOptions);
        fresh.typeMapper.setFormatter(typeMapper.getFormatter());
        fresh.root.setName(root.getName());
        fresh.root.setIncluded(root.isIncluded());
        carryOver(root, fresh.root);
        // carryOver reattaches nodes through addChild, which links only direct children, so owners
        // are set through the whole tree here.
        fresh.root.setOwnerRecursively(fresh);
        fresh.rebuild();
        return fresh;
    }

    /**
     * Merges edits into the fresh tree level by level, keeping the old children's order and
     * appending fields new to the sample at the end: old [a, b] and new [b, c, a] give [a, b, c].
     */
    private static void carryOver(ParentMapping from, ParentMapping to) {
        List<SqlSource> ordered = new ArrayList<>();
        for (SqlSource old : from.getChildren()) {
            SqlSource match = to.findChild(old.getFieldName());
            // For old nodes that the new sample lacks, columns are recreated from their name and
            // type, and nested mappings are dropped.
            if (match == null) {
                if (old instanceof ColumnMapping column) {
                    // a column the user added for a field the new sample lacks stays
                    ordered.add(new ColumnMapping(column.getFieldName(), column.getName(), column.getType()));
                }
                continue;
            }
            // A field whose node changed kind, e.g. a column that is now an array table, keeps its
            // old place but none of its edits.
            if (match.getClass() != old.getClass()) {
                ordered.add(match);
                continue;
            }
            match.setName(old.getName());
            match.setIncluded(old.isIncluded());
            if (old instanceof ColumnMapping oldColumn && match instanceof ColumnMapping newColumn) {
                newColumn.setType(oldColumn.getType());
            }
            if (old instanceof ParentMapping oldParent && match instanceof ParentMapping newParent) {
                if (oldParent.getForeignKey() != null && newParent.getForeignKey() != null) {
                    newParent.getForeignKey().setName(oldParent.getForeignKey().getName());
                }
                if (oldParent.getValueType() != null) {
                    newParent.setValueType(oldParent.getValueType());
                }
                carryOver(oldParent, newParent);
            }
            ordered.add(match);
        }
        for (SqlSource added : new ArrayList<>(to.getChildren())) {
            if (!ordered.contains(added)) {
                ordered.add(added);
            }
        }
        // Clearing and re-adding through addChild sets each node's parent and owner to this tree.
        to.getChildren().clear();
        for (SqlSource child : ordered) {
            to.addChild(child);
        }
    }

    /** Makes the tables and columns again from the mapping tree. */
    public void rebuild() {
        // Every node's table and column links are cleared first, so excluded nodes hold none
        // afterwards.
        clearTables(root);
        if (!root.isIncluded()) {
            return;
        }
        buildTable(root, null);
    }

    private static void clearTables(ParentMapping node) {
        node.setTable(null);
        node.setValueColumn(null);
        node.setIndexColumn(null);
        for (SqlSource child : node.getChildren()) {
            if (child instanceof ColumnMapping column) {
                column.setColumn(null);
            } else if (child instanceof ParentMapping nested) {
                clearTables(nested);
            }
        }
    }

    private void buildTable(ParentMapping node, SqlTable parentTable) {
        String foreignKeyName = node.getForeignKey() == null ? null : node.getForeignKey().getName();
        SqlTable sqlTable = new SqlTable(node.getName(), parentTable, foreignKeyName);
        node.setTable(sqlTable);
        ColumnMapping keyMapping = null;
        // The root is keyed by the column mapped to the key field; if that column is missing or
        // excluded, a generated LONG "id" key is added instead.
        if (node == root) {
            keyMapping = findColumn(root, getKeyField());
            if (keyMapping == null) {
                sqlTable.addColumn(new SqlColumn("id", SqlType.LONG, true, false, null));
            }
        } else {
            sqlTable.addColumn(new SqlColumn("id", SqlType.LONG, true, false, null));
            SqlColumn parentKey = parentTable.getKeyColumn();
            // The foreign key column is named after the parent table and its key and takes that
            // key's type: root "users" keyed by column "_id" gives "users__id".
            sqlTable.addColumn(new SqlColumn(parentTable.getName() + "_" + parentKey.getName(), parentKey.getType(), false, true, null));
            if (node.getKind() == ParentMapping.Kind.ARRAY_TABLE) {
                node.setIndexColumn(sqlTable.addColumn(new SqlColumn("idx", SqlType.INTEGER, false, false, null)));
                if (node.getValueType() != null) {
                    // Only arrays of plain values get this column; its path is the array's path
                    // plus ".[]", e.g. "tags.[]".
                    node.setValueColumn(sqlTable.addColumn(new SqlColumn("value", node.getValueType(), false, false, node.getPath() + ".[]")));
                }
            }
        }
        List<ParentMapping> childTables = new ArrayList<>();
        addColumns(node, sqlTable, keyMapping, childTables);
        // Child tables are built only after all of this table's columns, so the key column they
        // reference already exists.
        for (ParentMapping child : childTables) {
            buildTable(child, sqlTable);
        }
    }

    private void addColumns(ParentMapping node, SqlTable sqlTable, ColumnMapping keyMapping, List<ParentMapping> childTables) {
        for (SqlSource child : node.getChildren()) {
            // Skipping an excluded node also skips its whole subtree.
            if (!child.isIncluded()) {
                continue;
            }
            if (child instanceof ColumnMapping column) {
                // Only the column passed as keyMapping is flagged as key, and only the root call
                // passes one.
                column.setColumn(sqlTable.addColumn(new SqlColumn(column.getName(), column.getType(), column == keyMapping, false,
                        column.getPath())));
            } else if (child instanceof ParentMapping nested) {
                if (nested.isTable()) {
                    childTables.add(nested);
                } else {
                    // Flattened documents add their columns to the same table in tree order, and
                    // they may also contribute child tables.
                    addColumns(nested, sqlTable, keyMapping, childTables);
                }
            }
        }
    }

    /** The included column mapping of the root table (or its embedded documents) for the path. */
    private static ColumnMapping findColumn(ParentMapping node, String path) {
        for (SqlSource child : node.getChildren()) {
            if (!child.isIncluded()) {
                continue;
            }
            if (child instanceof ColumnMapping column && column.getPath().equals(path)) {
                return column;
            }
            // Descends only into flattened documents, so the key field must land in the root table
            // itself, e.g. key field "meta.uid" matches column "uid" under flattened "meta".
            if (child instanceof ParentMapping nested && !nested.isTable()) {
                ColumnMapping found = findColumn(nested, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** After reading a saved mapping: the tree knows its owner again and the tables are made. */
    private Object readResolve() {
        // Mappings saved without preview options read back with null here.
        if (previewOptions == null) {
            previewOptions = new HashMap<>();
        }
        // Transient table links and listeners are null after reading, so owners are linked again
        // and tables rebuilt.
        root.setOwnerRecursively(this);
        rebuild();
        return this;
    }

    /** Composes documents into rows with this mapping. */
    public SqlComposer getComposer() {
        return new SqlComposer(this);
    }

    /** Starts a run: the generated keys count from 1 again. */
    public void begin(SqlRecordSession session) {
        session.reset();
    }

    /** The rows of one document. */
    public SqlRecordSet compose(SqlRecordSession session, FieldNode document) {
        return getComposer().compose(session, document);
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(TableMappingListener listener) {
        if (listener != null) {
            listeners().add(listener);
        }
    }

    public void removeListener(TableMappingListener listener) {
        listeners().remove(listener);
    }

    /** The mapping tree was edited at the source: tables are rebuilt and listeners told. */
    public void fireChanged(SqlSource source) {
        rebuild();
        // Listeners get the live child list of the source's parent; for the root or a null source
        // it is just the root.
        List<SqlSource> siblings = source == null || source.getParent() == null ? List.of(root) : source.getParent().getChildren();
        listeners().forEach(listener -> listener.mappingChanged(source, siblings));
    }

    /**
     * Synchronized so that two threads first touching the transient list create only one.
     */
    private synchronized List<TableMappingListener> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    @Override
    public String toString() {
        return name;
    }
}
