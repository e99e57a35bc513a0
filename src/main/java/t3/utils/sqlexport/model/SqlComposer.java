/*
 * Converts one document at a time into rows for every table of a TableMapping. compose walks the
 * ParentMapping tree: columns and flattened documents fill the current row, while document and
 * array tables are queued as deferred child work that runs only after the parent row is complete
 * and accepted. Keys come from the session's counter or from a mapped field, and each child row
 * gets the parent's key in its foreign key column. The result map keeps insertion order, so parent
 * tables come before child tables.
 */
package t3.utils.sqlexport.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.utils.document.ArrayField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.sqlexport.mongomappings.ColumnMapping;
import t3.utils.sqlexport.mongomappings.ParentMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;
import t3.utils.sqlexport.mongomappings.SqlSource;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.sqlexport.table.Row;
import t3.veltavio.tosql.NullTypedValue;
import t3.veltavio.tosql.SqlType;
import t3.veltavio.tosql.SqlValue;

/**
 * Turns documents into rows following a mapping: one row of the root table per document, one row
 * of a child table per embedded document or array element, linked by generated keys.
 */
public final class SqlComposer {

    private final TableMapping mapping;

    public SqlComposer(TableMapping mapping) {
        this.mapping = mapping;
    }

    /** The included mappings that make a table, parents before their children. */
    public List<ParentMapping> getMappings() {
        List<ParentMapping> tables = new ArrayList<>();
        collect(mapping.getRootSource(), tables);
        return tables;
    }

    private static void collect(ParentMapping node, List<ParentMapping> tables) {
        // An excluded node hides its whole subtree. A node without a table of its own, such as a
        // flattened document, is still descended into so that nested tables are found.
        if (!node.isIncluded()) {
            return;
        }
        if (node.isTable() && node.getTable() != null) {
            tables.add(node);
        }
        for (SqlSource child : node.getChildren()) {
            if (child instanceof ParentMapping nested) {
                collect(nested, tables);
            }
        }
    }

    /** The tables of the mapping, parents first. */
    public List<SqlTable> getTables() {
        List<SqlTable> tables = new ArrayList<>();
        for (ParentMapping node : getMappings()) {
            tables.add(node.getTable());
        }
        return tables;
    }

    /** The rows of the document; a document that can't be given a key gives none (and a log line). */
    public SqlRecordSet compose(SqlRecordSession session, FieldNode document) {
        Map<SqlTable, List<Row>> out = new LinkedHashMap<>();
        ParentMapping root = mapping.getRootSource();
        // A missing or excluded root table yields no rows at all rather than an error.
        if (root.getTable() == null || !root.isIncluded()) {
            return SqlRecordSet.empty();
        }
        compose(session, root, document, null, null, null, out);
        return SqlRecordSet.of(out);
    }

    private void compose(SqlRecordSession session, ParentMapping node, FieldNode source, SqlValue parentKey, Integer index,
            FieldNode element, Map<SqlTable, List<Row>> out) {
        SqlTable table = node.getTable();
        SqlColumn keyColumn = table.getKeyColumn();
        Row row = new Row();
        SqlValue key = null;
        // A key column without a source path is generated: the session hands out the next key for
        // this table, converted to the column's type. A key mapped from a field stays null here
        // and is filled by fill.
        if (keyColumn != null && keyColumn.getSourcePath() == null) {
            key = new SqlValue(keyColumn.getType(), keyColumn.getType().convert(session.nextKey(table)));
            row.put(keyColumn, key);
        }
        if (table.getForeignKeyColumn() != null) {
            row.put(table.getForeignKeyColumn(), parentKey);
        }
        // Position and value columns only apply to array tables: index is the element's position,
        // and element is a non-document element written as the row's value.
        if (node.getIndexColumn() != null && index != null) {
            row.put(node.getIndexColumn(), new SqlValue(SqlType.INTEGER, index));
        }
        if (node.getValueColumn() != null && element != null) {
            row.put(node.getValueColumn(), value(session, node.getValueType(), element, node.getPath()));
        }
        List<Runnable> children = new ArrayList<>();
        // A one-element array, so that the deferred child lambdas read the key after fill, when a
        // key taken from a document field is also known.
        SqlValue[] ownKey = {key};
        fill(session, node, source, row, children, ownKey, out);
        // A row without a key value is dropped together with its children, which are never run;
        // for example, a key mapped from a field that the document lacks.
        if (keyColumn != null && (row.get(keyColumn) == null || row.get(keyColumn).getValue() == null)) {
            session.getLog().error("A document of " + mapping.getName() + " has no value for the key column "
                    + keyColumn.getName() + " and was left out.");
            return;
        }
        if (ownKey[0] == null && keyColumn != null) {
            ownKey[0] = row.get(keyColumn);
        }
        // The parent row is added before its children run, which puts parent tables first in the
        // map and means the foreign keys refer to rows already listed.
        out.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
        children.forEach(Runnable::run);
    }

    private void fill(SqlRecordSession session, ParentMapping node, FieldNode source, Row row, List<Runnable> children,
            SqlValue[] key, Map<SqlTable, List<Row>> out) {
        for (SqlSource child : node.getChildren()) {
            if (!child.isIncluded()) {
                continue;
            }
            // A missing source or a missing field gives null, which value turns into a typed NULL.
            FieldNode value = source == null ? null : source.getChild(child.getFieldName());
            if (child instanceof ColumnMapping column) {
                if (column.getColumn() != null) {
                    row.put(column.getColumn(), value(session, column.getType(), value, column.getPath()));
                }
            } else if (child instanceof ParentMapping nested) {
                switch (nested.getKind()) {
                    // Flattened documents add their columns to the same row. A value that is not a
                    // document is passed as null, so its columns are written as NULL.
                    case FLATTENED -> fill(session, nested, value instanceof ObjectField ? value : null, row, children, key, out);
                    case DOCUMENT_TABLE -> {
                        // Arrays are excluded explicitly, so only a single embedded document opens
                        // a child table.
                        if (value instanceof ObjectField && !(value instanceof ArrayField) && nested.getTable() != null) {
                            children.add(() -> compose(session, nested, value, key[0], null, null, out));
                        }
                    }
                    case ARRAY_TABLE -> {
                        if (value instanceof ArrayField array && nested.getTable() != null) {
                            // The element list is copied now, and each element then becomes a row
                            // with its position; for example, [{a:1},{a:2}] gives rows with index
                            // 0 and 1, both holding the parent key.
                            List<FieldNode> elements = new ArrayList<>((List<FieldNode>) array.getChildList());
                            children.add(() -> {
                                for (int i = 0; i < elements.size(); i++) {
                                    FieldNode item = elements.get(i);
                                    // A document element fills columns from its fields, and any
                                    // other element goes to the value column instead.
                                    boolean document = item instanceof ObjectField && !(item instanceof ArrayField);
                                    compose(session, nested, document ? item : null, key[0], i, document ? null : item, out);
                                }
                            });
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /** The value of the field for a column of the type; a list or document as JSON text. */
    private static SqlValue value(SqlRecordSession session, SqlType type, FieldNode node, String path) {
        if (node == null) {
            return new NullTypedValue(type);
        }
        Object plain = plain(node);
        if (plain instanceof Map || plain instanceof List) {
            // A list or document can only be kept as JSON text; for any other column type it
            // becomes a NULL of that type.
            return new SqlValue(type, type == SqlType.STRING || type == SqlType.TEXT ? SqlValue.toJson(plain) : null);
        }
        try {
            return SqlValue.of(type, plain);
        } catch (RuntimeException e) {
            // A conversion failure doesn't stop the document: it is logged with the field's path,
            // and a typed NULL is written.
            session.getLog().warn("The value '" + plain + "' of " + path + " is not a " + type.getDescription()
                    + " and was written as NULL.");
            return new NullTypedValue(type);
        }
    }

    /** A field as plain values: documents as maps, arrays as lists, other values as they are. */
    static Object plain(FieldNode node) {
        // Arrays are tested before documents, matching the checks in fill that keep arrays out of
        // the document cases.
        if (node instanceof ArrayField array) {
            List<Object> list = new ArrayList<>();
            for (FieldNode element : (List<FieldNode>) array.getChildList()) {
                list.add(plain(element));
            }
            return list;
        }
        if (node instanceof ObjectField object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (FieldNode child : (List<FieldNode>) object.getChildren()) {
                map.put(child.getName(), plain(child));
            }
            return map;
        }
        return node.getValue();
    }
}
