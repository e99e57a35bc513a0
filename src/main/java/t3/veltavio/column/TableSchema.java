/*
 * Describes a named table as its columns in insertion order plus an optional primary key. Columns
 * are added one at a time, and duplicate names are rejected. The primary key may be set at most
 * once and must reference columns already added. Getters hand out new lists rather than the
 * internal ones.
 */
package t3.veltavio.column;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TableSchema {

    private final String name;
    //Preserve insertion order but also allow fast lookup/check by name.
    private final Map columns;
    /**
     * Null means unset; an empty list counts as set and blocks any later call.
     */
    private List primaryKey = null;//Can only be set once

    public TableSchema(String name) {
        this.columns = new LinkedHashMap();
        this.name = name;
    }

    final public void addColumn(String name, JdbcType jdbcType, String typeName, int precision) {
        Preconditions.checkNotNull(name);
        if (columns.containsKey(name)) {
            throw new IllegalArgumentException("A column with name `" + name + "` was already added.");
        }

        ColumnDefinition definition = new ColumnDefinition(name, jdbcType, typeName, precision);
        columns.put(name, definition);
    }

    final public Optional findColumn(String name) {
        Preconditions.checkNotNull(name);
        return Optional.ofNullable((ColumnDefinition) columns.get(name));
    }

    final public String getName() {
        return name;
    }

    final public List getColumns() {
        //Preserve insertion order
        return new ArrayList(columns.values());
    }

    /**
     * Gives an empty list while unset, otherwise a copy.
     */
    public List getPrimaryKey() {
        if (primaryKey == null) {
            return Collections.emptyList();
        } else {
            return new ArrayList(primaryKey);
        }
    }

    /**
     * Every name is checked before anything is stored, so a rejected call leaves the key unset and
     * can be retried. The list is copied on store.
     */
    public void setPrimaryKey(List primaryKey) {
        if (this.primaryKey != null) {
            throw new IllegalArgumentException("A primary key has already been set.");
        }
        for (String name : (List<String>) primaryKey) {
            if (!columns.containsKey(name)) {
                throw new IllegalArgumentException("A column named `" + name + "` does not exist.");
            }
        }
        this.primaryKey = new ArrayList(primaryKey);
    }
}
