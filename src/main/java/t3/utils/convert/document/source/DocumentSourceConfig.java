/*
 * Serves as a preview sample source that turns the rows of one SQL table into documents. The
 * constructor copies the column mappings into a typed list and registers the client's session with
 * ImportUnit. read then opens a statement on the client's JDBC connection, selects every column of
 * the qualified table, and feeds each row, converted by RowConverter, to the sink. Rows that fail
 * conversion are counted in skipped instead of stopping the read.
 */
package t3.utils.convert.document.source;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.utils.data.preview.runner.PreviewRunner;
import t3.utils.export.units.FieldMapping;
import t3.utils.export.units.ImportUnit;
import t3.utils.export.units.RowConverter;
import t3.utils.export.units.UnitOptions;
import t3.veltavio.client.SqlClient;

/**
 * Reads the rows of one SQL table as documents: which session, catalog, schema and table, the
 * column mapping and options, and at most how many rows (0 for all).
 */
public class DocumentSourceConfig implements PreviewRunner.SampleSource {

    private final SqlClient client;
    private final String catalog;
    private final String schema;
    private final String table;
    private final List<FieldMapping> fields;
    private final UnitOptions options;
    private final int limit;
    private long skipped;

    public DocumentSourceConfig(SqlClient client, String catalog, String schema, String table, List fields,
            UnitOptions options, int limit) {
        this.client = client;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.fields = new ArrayList<>();
        if (fields != null) {
            // Each element is cast, so a list holding anything other than FieldMapping objects
            // fails here with a ClassCastException.
            for (Object field : fields) {
                this.fields.add((FieldMapping) field);
            }
        }
        this.options = options;
        this.limit = limit;
        if (client != null) {
            ImportUnit.rememberSession(client);
        }
    }

    /** Rows left out because a value could not be converted. */
    public long getSkipped() {
        return skipped;
    }

    /**
     * Hands the documents of the table's rows to the sink, one by one, until the limit or until
     * cancelled.
     */
    @Override
    public void read(Consumer<Document> sink, BooleanSupplier cancelled) throws SQLException {
        // Without a client, a table or any mappings, nothing is read and the sink gets no
        // documents.
        if (client == null || table == null || fields.isEmpty()) {
            return;
        }
        Connection jdbc = client.getJdbcConnection();
        RowConverter converter = new RowConverter(fields, options);
        try (Statement statement = jdbc.createStatement()) {
            if (limit > 0) {
                // This driver cap also counts rows that are later skipped. With a limit of 100 and
                // 3 rows failing, the result set ends after 100 rows and the sink gets 97
                // documents.
                statement.setMaxRows(limit);
            }
            statement.setFetchSize(limit > 0 ? limit : 1000);
            try (ResultSet rows = statement.executeQuery("SELECT * FROM " + qualifiedName(jdbc.getMetaData()))) {
                int count = 0;
                // next() runs before the cancel check, so a cancel ends the loop only after one
                // more row has been fetched. The JDBC connection belongs to the client and is left
                // open.
                while (rows.next() && !cancelled.getAsBoolean()) {
                    try {
                        sink.accept(converter.convert(rows));
                        count++;
                    } catch (RowConverter.SkippedRowException e) {
                        // Adds up over every call to read on this object; it is never reset.
                        skipped++;
                        Logger.debug("Row skipped: {}", e.getMessage());
                    }
                    // count holds only delivered documents, so skipped rows don't bring the break
                    // any nearer.
                    if (limit > 0 && count >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /** The table name with its catalog or schema, quoted the way the database expects. */
    private String qualifiedName(DatabaseMetaData meta) throws SQLException {
        String quote = meta.getIdentifierQuoteString();
        // JDBC reports a space when identifiers can't be quoted, so a blank quote string means the
        // names go in unquoted.
        quote = quote == null || quote.isBlank() ? "" : quote.trim();
        StringBuilder name = new StringBuilder();
        if (catalog != null && !catalog.isBlank()) {
            name.append(quote).append(catalog).append(quote).append(meta.getCatalogSeparator() == null ? "." : meta.getCatalogSeparator());
        }
        if (schema != null && !schema.isBlank()) {
            name.append(quote).append(schema).append(quote).append('.');
        }
        // With the quote ", catalog "sales", no schema and table "orders", the result is
        // "sales"."orders". The schema is always joined by a dot; the catalog is joined by the
        // driver's separator, or by a dot when the driver reports none.
        return name.append(quote).append(table).append(quote).toString();
    }
}
