/*
 * Adapts one SqlType to SqlTypeProvider by passing the stored format and options to that type's
 * conversion for each database dialect. The type, format and options are fixed at construction.
 */
package t3.veltavio.tosql;

import t3.veltavio.SqlFormat;
import t3.veltavio.SqlTypeProvider;

class SqlTypeMappings implements SqlTypeProvider {

    final SqlFormat format;
    final TypeOptions options;
    final SqlType type;
    
    SqlTypeMappings(SqlType type, SqlFormat format, TypeOptions options) {
        this.type = type;
        this.format = format;
        this.options = options;
    }

    @Override
    public SqlTypeDefinition mySqlType() {
        return type.toMySqlType(format, options);
    }

    @Override
    public SqlTypeDefinition microsoftSqlType() {
        return type.toMicrosoftSqlType(format, options);
    }

    @Override
    public SqlTypeDefinition oracleSqlType() {
        return type.toOracleSqlType(format, options);
    }

    @Override
    public SqlTypeDefinition postgreSqlType() {
        return type.toPostgreSqlType(format, options);
    }

    @Override
    public SqlTypeDefinition sqlServerType() {
        // Uses the same conversion as microsoftSqlType.
        return type.toMicrosoftSqlType(format, options);
    }

    @Override
    public SqlTypeDefinition db2SqlType() {
        return type.toDB2SqlType(format, options);
    }
    
}
