/*
 * Implementations return one type definition per dialect, and SqlFormat.select calls the method
 * that matches its constant, for example postgreSqlType for POSTGRESQL.
 */
package t3.veltavio;

import t3.veltavio.tosql.SqlTypeDefinition;

/**
 * Gives a column type as each SQL dialect writes it; {@link SqlFormat#select} picks the one of a
 * format.
 */
public interface SqlTypeProvider {

    SqlTypeDefinition mySqlType();

    SqlTypeDefinition microsoftSqlType();

    SqlTypeDefinition oracleSqlType();

    SqlTypeDefinition postgreSqlType();

    SqlTypeDefinition sqlServerType();

    SqlTypeDefinition db2SqlType();
}
