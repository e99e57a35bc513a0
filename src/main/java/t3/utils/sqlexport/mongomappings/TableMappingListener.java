/*
 * Called by TableMapping.fireChanged after the tables are rebuilt, so listeners already see the
 * new tables.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;

/**
 * Told when a mapping changed: the source that changed and the mappings beside it.
 */
@FunctionalInterface
public interface TableMappingListener {

    void mappingChanged(SqlSource source, List<SqlSource> siblings);
}
