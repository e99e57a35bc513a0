/*
 * Creates the default formatter lazily because the field is transient, so it is null after a saved
 * mapping is read; copy and withTable set it explicitly.
 */
package t3.utils.sqlexport.mongomappings;

import t3.utils.sqlexport.SqlFormatter;
import t3.veltavio.SqlFormat;

/**
 * The SQL writer a mapping uses for type names and statements; MySQL until a format is chosen.
 */
public final class TypeMapper {

    private transient SqlFormatter formatter;

    public SqlFormatter getFormatter() {
        if (formatter == null) {
            formatter = SqlFormatter.forFormat(SqlFormat.MYSQL, null);
        }
        return formatter;
    }

    public void setFormatter(SqlFormatter formatter) {
        this.formatter = formatter;
    }
}
