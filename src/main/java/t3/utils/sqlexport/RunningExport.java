/*
 * Runs the export of one ConstraintHolder, either on its own NamedThread (start) or on the
 * caller's thread (run), and lets other threads watch it through volatile fields and suppliers.
 * runAndReport wraps export, which checks the unit, adapts a copy of its mapping to the target
 * dialect and counts the documents. export then hands off to exportLive or exportScript. Both
 * write drops, creates and per-document inserts, publish revert statements as tables are created,
 * and count finished documents. On completion or failure, finished is set and the record session
 * is closed before the listeners are told.
 */
package t3.utils.sqlexport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import app.utils.NamedThread;
import app.veltavio.SqlException;
import app.veltavio.SqlStatement;
import t3.utils.command.CommandBuilder;
import t3.utils.sqlexport.model.SqlRecordSet;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.mongomappings.DropBehavior;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.sqlexport.table.Row;
import t3.veltavio.SqlFormat;
import t3.veltavio.db.SqlDatabase;

/**
 * The export of one migration unit, monitored: the documents of the source collection are
 * composed into rows with the unit's mapping and written either to a live SQL database (tables
 * created, rows inserted with their values as parameters) or to the unit's script file. The log,
 * the progress and the statements that revert what was created can be read while it runs.
 */
public final class RunningExport {

    private final ConstraintHolder unit;
    private final SqlDatabase database;
    private final app.utils.connman.Connection source;
    private final List<ExportListener> listeners;
    private final SqlRecordSession session;
    /**
     * Counts documents, not rows. It goes up after all rows of a document are handled, even when
     * some of the inserts failed.
     */
    private final AtomicLong done = new AtomicLong();
    /**
     * Checked before each document, so cancel stops between documents, and the run then completes
     * normally with what was already done.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Stays -1 until the documents are counted, and progress shows 0% while it is unknown.
     */
    private volatile long total = -1;
    private volatile long started;
    /**
     * Milliseconds since the epoch, where 0 means not yet. isDone and the progress supplier rely
     * on finished staying 0 until the run ends.
     */
    private volatile long finished;
    private volatile Throwable error;
    /**
     * Replaced, never changed in place, by an immutable copy, so a reader always holds a
     * consistent list.
     */
    private volatile List<SqlStatement> revertStatements = List.of();
    private volatile File scriptFile;

    private RunningExport(ConstraintHolder unit, SqlDatabase database, app.utils.connman.Connection source,
            List<ExportListener> listeners) {
        this.unit = unit;
        this.database = database;
        this.source = source;
        // Copied, so changes to the caller's list after the export starts do not change who is
        // told.
        this.listeners = new ArrayList<>(listeners);
        TableMapping mapping = unit.getMapping();
        // Without a mapping the session gets empty preview options, and export then fails on the
        // missing mapping.
        this.session = new SqlRecordSession("Export " + unit.getName(),
                mapping == null ? Map.of() : mapping.getPreviewOptions());
    }

    /**
     * Starts the export on a thread of its own.
     *
     * @param database the live target; null to write the unit's script file
     */
    public static RunningExport start(ConstraintHolder unit, SqlDatabase database, app.utils.connman.Connection source,
            List<ExportListener> listeners) {
        RunningExport export = new RunningExport(unit, database, source, listeners);
        // Returns at once, while the new thread runs runAndReport.
        new NamedThread(export::runAndReport, "Migration To SQL: " + unit.getName()).start();
        return export;
    }

    /** Runs the export on the calling thread; the listeners are told as with {@link #start}. */
    public static RunningExport run(ConstraintHolder unit, SqlDatabase database, app.utils.connman.Connection source,
            List<ExportListener> listeners) {
        RunningExport export = new RunningExport(unit, database, source, listeners);
        // Returns only after the listeners have been told.
        export.runAndReport();
        return export;
    }

    public ConstraintHolder getUnit() {
        return unit;
    }

    public SqlRecordSession getRecordSession() {
        return session;
    }

    /** The progress as it is when asked. */
    public Supplier<ExportMetrics> getProgress() {
        return () -> {
            // While the run is going, elapsed time is measured up to now; after the end it stays
            // fixed at finished minus started.
            long end = finished > 0 ? finished : System.currentTimeMillis();
            long count = done.get();
            // For example, 50 of 200 gives 25%, and counts above the total are capped at 100. When
            // the total is 0 or not yet counted, the result is 0 while running and 100 once
            // finished.
            int percent = total > 0 ? (int) Math.min(100, count * 100 / total) : finished > 0 ? 100 : 0;
            return new ExportMetrics(percent, Duration.ofMillis(started == 0 ? 0 : end - started), count, total, error);
        };
    }

    /** The statements that drop the tables this export created (children first); empty before any. */
    public Supplier<List<SqlStatement>> getRevertStatements() {
        return () -> revertStatements;
    }

    /** The script written; null for a live export. */
    public File getScriptFile() {
        return scriptFile;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isDone() {
        return finished > 0;
    }

    public void cancel() {
        cancelled.set(true);
    }

    private void runAndReport() {
        // Set before export, so the elapsed time includes counting and table creation.
        started = System.currentTimeMillis();
        String status;
        try {
            status = export();
        } catch (Throwable e) {
            error = e;
            // Set before the listeners run, so isDone is already true for them.
            finished = System.currentTimeMillis();
            Logger.error(e, "Migration of {} to SQL failed", unit.getName());
            synchronized (session.getLog()) {
                // A null message falls back to toString, so the log line always has text.
                session.getLog().error(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            // The session is closed on both paths before the listeners are called.
            session.close();
            for (ExportListener listener : listeners) {
                listener.onFailed(unit, e);
            }
            return;
        }
        finished = System.currentTimeMillis();
        session.close();
        for (ExportListener listener : listeners) {
            listener.onCompleted(unit, status);
        }
    }

    private void log(String text) {
        // Every write to the session log in this class locks on the log object, including the
        // insert and failure messages.
        synchronized (session.getLog()) {
            session.getLog().info(text);
        }
    }

    private String export() throws Exception {
        // These checks run before anything touches the source or the target, so a missing mapping
        // or a closed source leaves both unchanged.
        if (unit.getMapping() == null) {
            throw new IllegalStateException("The unit " + unit.getName() + " has no mapping yet.");
        }
        if (source == null) {
            throw new IllegalStateException("The source connection of " + unit.getName() + " is not open.");
        }
        ExportSettings settings = unit.getSettings();
        // A live target decides the dialect, otherwise the settings' dialect is used. Metadata is
        // passed only for a live target.
        SqlFormat format = database != null ? database.getFormat() : settings.getSqlFormat();
        SqlFormatter formatter = SqlFormatter.forFormat(format, database != null ? database.getMetaData() : null);
        // The formatter and rebuild are applied to the object returned here, and its tables are
        // read only after the rebuild.
        TableMapping mapping = unit.getMapping().copy();
        mapping.getTypeMapper().setFormatter(formatter);
        mapping.rebuild();
        List<SqlTable> tables = mapping.getComposer().getTables();
        if (tables.isEmpty()) {
            throw new IllegalStateException("Nothing of " + unit.getName() + " is mapped to a table.");
        }
        // Runs once, before any document is composed with the same session.
        mapping.begin(session);
        MongoCollection<Document> collection = source.getDatabase(unit.getDatabaseName()).getCollection(unit.getCollectionName());
        long count = collection.countDocuments();
        // With a limit set, total is the smaller of the limit and the count; for example, a limit
        // of 100 with 40 documents gives 40. find gets the same limit, so the two agree.
        total = mapping.getLimit() > 0 ? Math.min(mapping.getLimit(), count) : count;
        FindIterable<Document> documents = collection.find();
        if (mapping.getLimit() > 0) {
            documents = documents.limit(mapping.getLimit());
        }
        DropBehavior drop = unit.getConstraint().getDropBehavior();
        log("Exporting " + total + " documents of " + unit.getName() + " to " + tables.size() + " table(s) in "
                + format.getDescription() + " format");
        // A null database means a script export.
        if (database != null) {
            return exportLive(mapping, formatter, tables, drop, documents);
        }
        return exportScript(mapping, formatter, tables, drop, documents, settings);
    }

    private String exportLive(TableMapping mapping, SqlFormatter formatter, List<SqlTable> tables, DropBehavior drop,
            FindIterable<Document> documents) throws SqlException, SQLException {
        String target = unit.getTargetDatabaseName();
        // Switches to the target database before any existence check, drop, create or insert.
        database.useDatabase(target);
        // Raw JDBC is used for the existence checks and the prepared inserts, while drops and
        // creates go through database.execute.
        Connection jdbc = database.getClient().getJdbcConnection();
        // Drops run in reverse of the creation order, which is also the order the revert list ends
        // up in.
        List<SqlTable> reversed = new ArrayList<>(tables);
        Collections.reverse(reversed);
        if (drop != DropBehavior.NO_DROP) {
            for (SqlTable table : reversed) {
                // Only tables that exists reports are dropped.
                if (exists(jdbc, target, table.getName())) {
                    database.execute(formatter.dropTable(table, drop, false));
                    log("Dropped existing table " + table.getName());
                }
            }
        }
        List<SqlStatement> revert = new ArrayList<>();
        for (SqlTable table : tables) {
            database.execute(formatter.createTable(table, mapping.getOptions()));
            // Prepended, so the revert list runs in reverse of the creation order.
            revert.add(0, formatter.revertTable(table));
            // Published after every create, so if a later create fails, the tables made so far can
            // still be reverted.
            revertStatements = List.copyOf(revert);
            log("Created table " + table.getName());
        }
        // Keyed by SQL text, so rows of the same table and columns share one prepared statement,
        // while rows with other columns produce other SQL and get their own statement.
        Map<String, PreparedStatement> prepared = new HashMap<>();
        // Keeps insertion order, so the summary lists tables in the order rows first went into
        // them.
        Map<String, Long> inserted = new java.util.LinkedHashMap<>();
        long failures = 0;
        try {
            for (Document document : documents) {
                if (cancelled.get()) {
                    log("Export cancelled");
                    break;
                }
                // Exceptions from composing are not caught here, so they end the whole export as
                // failed.
                SqlRecordSet records = mapping.compose(session, CommandBuilder.fromDocument(document));
                for (SqlTable table : records.getTables()) {
                    for (Row row : records.getRows(table)) {
                        SqlStatement insert = formatter.insert(table, row);
                        try {
                            PreparedStatement statement = prepared.get(insert.getSql());
                            if (statement == null) {
                                statement = jdbc.prepareStatement(insert.getSql());
                                prepared.put(insert.getSql(), statement);
                            }
                            insert.bind(statement);
                            statement.executeUpdate();
                            inserted.merge(table.getName(), 1L, Long::sum);
                        } catch (SQLException e) {
                            failures++;
                            synchronized (session.getLog()) {
                                session.getLog().error("Insert into " + table.getName() + " failed: " + e.getMessage());
                            }
                        }
                    }
                }
                done.incrementAndGet();
            }
        } finally {
            // Runs after success, cancel or failure. A close error is only logged at debug level,
            // so the remaining statements still get closed.
            for (PreparedStatement statement : prepared.values()) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    Logger.debug(e);
                }
            }
        }
        inserted.forEach((table, rows) -> log("Inserted " + rows + " row(s) into " + table));
        // For example, "120 documents exported to main / shop, 3 row(s) failed"; the target part
        // is left out when target is null.
        return done.get() + " documents exported to " + database.getName() + (target == null ? "" : " / " + target)
                + (failures > 0 ? ", " + failures + " row(s) failed" : "");
    }

    private static boolean exists(Connection jdbc, String target, String table) throws SQLException {
        DatabaseMetaData meta = jdbc.getMetaData();
        // For MySQL the target is passed as the catalog, and for other products as the schema.
        boolean catalogs = SqlFormat.forProduct(meta.getDatabaseProductName()) == SqlFormat.MYSQL;
        String catalog = catalogs ? target : null;
        String schema = catalogs ? null : target;
        // Tries the name as given, then in lower case, then in upper case, because products store
        // unquoted names in different cases. The first match ends the search.
        for (String name : new String[] {table, table.toLowerCase(), table.toUpperCase()}) {
            // Each result set is closed before the next lookup.
            try (ResultSet rows = meta.getTables(catalog, schema, name, null)) {
                if (rows.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    private String exportScript(TableMapping mapping, SqlFormatter formatter, List<SqlTable> tables, DropBehavior drop,
            FindIterable<Document> documents, ExportSettings settings) throws IOException {
        String fileName = unit.getTargetFileName();
        // A missing or blank file name fails before any file is touched.
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalStateException("No target file is set for " + unit.getName() + ".");
        }
        File file = new File(fileName);
        // A relative name such as "export.sql" is placed in the settings' target directory.
        if (!file.isAbsolute()) {
            file = new File(settings.getTargetDirectory(), fileName);
        }
        if (file.getParentFile() != null) {
            // Creates any missing parent folders.
            Files.createDirectories(file.getParentFile().toPath());
        }
        // Set before writing, so getScriptFile names the file even if the export fails partway.
        scriptFile = file;
        List<SqlTable> reversed = new ArrayList<>(tables);
        Collections.reverse(reversed);
        long rows = 0;
        // The writer truncates an existing file and is closed on every path, and anything already
        // written stays in the file.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write("-- " + unit.getName() + " exported as " + formatter.getFormat().getDescription() + " SQL");
            writer.newLine();
            // Drops are written in reverse of the creation order.
            if (drop != DropBehavior.NO_DROP) {
                for (SqlTable table : reversed) {
                    writer.write(formatter.dropTable(table, drop, true).toSqlString());
                    writer.newLine();
                }
            }
            List<SqlStatement> revert = new ArrayList<>();
            for (SqlTable table : tables) {
                writer.write(formatter.createTable(table, mapping.getOptions()).toSqlString());
                writer.newLine();
                revert.add(0, formatter.revertTable(table));
            }
            // Unlike the live export, the revert list is published once, after all creates are
            // written.
            revertStatements = List.copyOf(revert);
            for (Document document : documents) {
                if (cancelled.get()) {
                    log("Export cancelled");
                    break;
                }
                SqlRecordSet records = mapping.compose(session, CommandBuilder.fromDocument(document));
                for (SqlTable table : records.getTables()) {
                    for (Row row : records.getRows(table)) {
                        writer.write(formatter.insert(table, row).toSqlString());
                        writer.newLine();
                        rows++;
                    }
                }
                done.incrementAndGet();
            }
        }
        // rows counts insert statements and done counts documents; for example, 10 documents of 3
        // rows each give 30 rows.
        log("Wrote " + rows + " row(s) of " + done.get() + " documents to " + file.getAbsolutePath());
        return done.get() + " documents written to " + file.getAbsolutePath();
    }
}
