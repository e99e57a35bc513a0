package t3.utils.docsview;

import java.util.List;

/**
 * A table column's dotted path, the fields above the column's field and the field's own name.
 */
record ColumnPath(String path, List parents, String name) {
}
