/*
 * Answers completion queries by running mongo shell commands through a ServerConnection and
 * parsing the printed JSON: database names, collection names per database expression, a merged
 * tree of up to ten sampled documents per collection expression, and the server version. Each
 * query reads the shell status, takes the lock and calls updateShellStatus, which empties all
 * caches and resets the parse-failure flag when the status differs from the one seen last. Results
 * are cached per expression. After a names parse fails, no shell query runs, and cached or last
 * values are returned until the status changes.
 */
package t3.utils.completion;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.StyledLabels;
import app.utils.CompletionItem;
import app.utils.connman.Connection;
import t3.utils.connman.version.MongoServerVersion;
import t3.utils.connman.version.Version;
import app.utils.document.DocumentField;
import t3.utils.parsing.JsonParseException2;
import t3.utils.command.CommandBuilder;
import t3.utils.shell.json.parser.JsonParser2;
import t3.utils.shell.session.ParserContext;
import t3.utils.shell.session.ServerConnection;
import t3.utils.shell.session.ShellResult;
import t3.utils.shell.session.ShellStatus;

public class MongoShellCompletionSource extends ShellCompletionSource {

    private final ServerConnection shell;
    private final JsonParser2 jsonParser = new JsonParser2();
    /**
     * Upper bound on sampled documents; it is used in both find commands and as the initial
     * capacity of the parsed list.
     */
    private final int maxSampleSize = 10;

    /**
     * Guards the caches, shellStatus, parseFailed and lastDocument. It is reentrant, which lets
     * parseSampleResult lock again while sampleDocumentsOf already holds it.
     */
    private final Lock lock = new ReentrantLock();
    private final List<CompletionItem> databaseNameCache = new ArrayList<>();
    /**
     * Keyed by the exact expression text, so db and an equivalent getSiblingDB expression are
     * cached separately.
     */
    private final Map<String, List<CompletionItem>> collectionNameCache = new HashMap<>();
    private final Map<String, DocumentField> sampleCache = new HashMap<>();

    private ShellStatus shellStatus;
    /**
     * Set when the printed names in listDatabases or listCollections fail to parse. While it is
     * set, getVersion returns null, listings return what is cached and sampling returns
     * lastDocument, until updateShellStatus sees a new status.
     */
    private boolean parseFailed;
    /**
     * Most recently built sample tree. Failed lookups return this.
     */
    private DocumentField lastDocument = new DocumentField();

    public MongoShellCompletionSource(ServerConnection shell) {
        this.shell = shell;
    }

    @Override
    public Version getVersion(String dbExpression) {
        if (StringUtils.isBlank(dbExpression))
            return null;

        ShellStatus status = this.shell.getStatus();
        lock.lock();
        updateShellStatus(status);
        MongoServerVersion version = null;

        try {
            if (!parseFailed) {
                ShellResult result = this.shell.execute(dbExpression + ".version()");
                version = MongoServerVersion.parseOrFallback(result.getText(), MongoServerVersion.FALLBACK_VERSION);
            }
        } finally {
            lock.unlock();
        }

        return version;
    }

    @Override
    public Version getDefaultVersion(String dbExpression) {
        // Ignores its argument and always asks the current db.
        return getVersion("db");
    }

    /**
     * Escapes the name as an ECMAScript string so that quotes or backslashes cannot end the
     * literal; e.g. a"b gives db.getSiblingDB("a\"b").
     */
    protected String toSiblingDbExpression(String name) {
        return "db.getSiblingDB(\"" + StringEscapeUtils.escapeEcmaScript(name) + "\")";
    }

    /**
     * The shell is queried only while the cache is empty and no parse has failed, so a failed
     * command or an empty result makes the next call query again. The method returns the cache
     * list itself, so a caller holding it sees later clears.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<CompletionItem> listDatabases() {
        ShellStatus status = this.shell.getStatus();
        lock.lock();
        updateShellStatus(status);

        try {
            if (!parseFailed && databaseNameCache.isEmpty()) {
                ShellResult result = this.shell.execute("printjson({ names: db._mongo.getDBNames() })");

                ShellStatus parseTree = result.getStatus();
                if (parseTree.isSuccess()) {
                    String text = result.getText();
                    try {
                        DocumentField parsed = this.jsonParser.parse(text, false);
                        String kind = "database-name";

                        List<String> databaseNames = CommandBuilder.toDocument(parsed).getList("names", String.class);
                        List<CompletionItem> list = toCompletionItems(databaseNames, kind);

                        databaseNameCache.addAll(list);
                    } catch (JsonParseException2 e) {
                        parseFailed = true;
                        Logger.error(e, "Error while parsing database names.");
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return databaseNameCache;
    }

    @Override
    public List<CompletionItem> listCollectionsIn(String databaseName) {
        String sisterDb = toSiblingDbExpression(databaseName);
        return this.listCollections(sisterDb);
    }

    /**
     * A blank expression gives null; a cached entry, or after a parse failure whatever is cached
     * (possibly null), is returned without running the shell.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<CompletionItem> listCollections(String dbExpression) {
        if (StringUtils.isBlank(dbExpression))
            return null;

        ShellStatus status = this.shell.getStatus();
        lock.lock();
        updateShellStatus(status);

        try {
            if (parseFailed || collectionNameCache.containsKey(dbExpression)) {
                return collectionNameCache.get(dbExpression);
            }

            String command = "printjson({ names: " + dbExpression + ".getCollectionNames() })";
            ShellResult result = this.shell.execute(command);
            ShellStatus parseTree = result.getStatus();

            if (parseTree.isSuccess()) {
                String text = result.getText();

                try {
                    Document parseResult = CommandBuilder.toDocument(this.jsonParser.parse(text, false));

                    String knd = "collection-name";
                    List<String> copy = new ArrayList<>(parseResult.getList("names", String.class));
                    List<CompletionItem> names = this.toCompletionItems(copy, knd);

                    collectionNameCache.put(dbExpression, names);
                    return names;
                } catch (JsonParseException2 e) {
                    this.parseFailed = true;
                    Logger.error(e, "Error while parsing collection names.");
                }
            }

            // Reached only when the command failed or its output did not parse; no entry exists
            // for this key here, so this yields null and the next call retries.
            return collectionNameCache.get(dbExpression);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs lazily from the suppliers built in toCompletionItems, so a collection name is qualified
     * with the database of the shell status recorded when the supplier runs, not when the list was
     * built; unknown kinds give null.
     */
    private String resolveName(String value, String kind) {
        String qualifiedName;
        switch (kind) {
            case "database-name" -> qualifiedName = Connection.qualifiedDatabaseName(shell.getConnection(), value);
            case "collection-name" -> qualifiedName = Connection.qualifiedCollectionName(shell.getConnection(), shellStatus.getDatabaseName(), value);
            default -> qualifiedName = null;
        }

        return qualifiedName;
    }

    /**
     * Same kind switch as resolveName, producing a styled label; unknown kinds give null.
     */
    private StyledString resolveStyledName(String value, String kind) {
        StyledString styledLabel;
        switch (kind) {
            case "database-name" -> styledLabel = StyledLabels.databaseLabel(shell.getConnection(), value);
            case "collection-name" -> styledLabel = StyledLabels.collectionLabel(shell.getConnection(), shellStatus.getDatabaseName(), value);
            default -> styledLabel = null;
        }

        return styledLabel;
    }

    @Override
    public DocumentField collectionDocuments(String databaseName, String collectionName) {
        String sisterDBExpression = toSiblingDbExpression(databaseName);
        return this.collectionDocumentsIn(sisterDBExpression, collectionName);
    }

    @Override
    public DocumentField collectionDocumentsIn(String dbExpression, String collectionName) {
        // A blank collection name gives a fresh empty tree without using the shell or cache.
        if (StringUtils.isBlank(collectionName))
            return new DocumentField();

        // E.g. database shop and collection orders give
        // db.getSiblingDB("shop").getCollection("orders"), which becomes the sample cache key.
        String collectionExpression = dbExpression + ".getCollection(\"" + StringEscapeUtils.escapeEcmaScript(collectionName) + "\")";
        return this.sampleDocumentsOf(collectionExpression);
    }

    @SuppressWarnings("unchecked")
    @Override
    public DocumentField sampleDocumentsOf(String collectionExpression) {
        if (StringUtils.isBlank(collectionExpression))
            return new DocumentField();

        ShellStatus status = this.shell.getStatus();
        lock.lock();
        updateShellStatus(status);

        try {
            // A cache hit returns the entry stored for this expression.
            if (parseFailed)
                return this.lastDocument();
            if (sampleCache.containsKey(collectionExpression))
                return sampleCache.get(collectionExpression);

            // parseSampleResult parses the output one non-empty line at a time; a ParserContext
            // shell prints with tojson instead of EJSON.stringify.
            String printer = "function(f) { print(EJSON.stringify(f, null, '')); }";

            if (this.shell instanceof ParserContext)
                printer = "function(f) { print(tojson(f, '', true)); }";

            // Hinting the _id index with a descending _id sort takes the ten documents with the
            // highest _id; maxTimeMS limits server time to 3000 ms.
            String command = collectionExpression + ".find().hint({_id : 1}).sort({_id: -1}).limit(" + maxSampleSize + ").maxTimeMS(3000).forEach(" + printer + ")";

            // check if we can even parse the result
            ShellResult result = shell.execute(command);
            // On success lastDocument already holds the new tree, which parseSampleResult also
            // cached under this expression.
            if (parseSampleResult(collectionExpression, result))
                return this.lastDocument();

            // The retry without hint is chosen only by matching this error text in the shell
            // output.
            if (result.getText().contains("hint provided does not correspond to an existing index")) {
                // retry without hint and custom sort

                command = collectionExpression + ".find().limit(" + maxSampleSize + ").maxTimeMS(3000).forEach(" + printer + ")";

                // check if we can even parse the result
                result = shell.execute(command);
                if (parseSampleResult(collectionExpression, result))
                    return this.lastDocument();

                if (result.getText().contains("operation exceeded time limit")) {
                    // A timeout caches an empty tree, so the collection is not sampled again until
                    // the shell status changes; other failures cache nothing and are retried on
                    // the next call.
                    sampleCache.put(collectionExpression, new DocumentField());
                }
            } else if (result.getText().contains("operation exceeded time limit")) {
                sampleCache.put(collectionExpression, new DocumentField());
            }

            return this.lastDocument();
        } finally {
            lock.unlock();
        }
    }

    private void updateShellStatus(ShellStatus currentShellStatus) {
        // The first call only records the status. After that, a status not equal to the recorded
        // one empties all three caches and clears parseFailed, so data is fetched again.
        if (this.shellStatus != null && !this.shellStatus.equals(currentShellStatus)) {
            databaseNameCache.clear();
            collectionNameCache.clear();
            sampleCache.clear();
            parseFailed = false;
            Logger.debug("Shell status changed from previous status '" + shellStatus + "' "
                            + "to current status '" + currentShellStatus + "'. Caches have been cleared."
            );
        }

        this.shellStatus = currentShellStatus;
    }

    /**
     * Returns true only when the command succeeded and at least one line parsed. Lines are trimmed
     * and blank ones skipped, and the first unparsable line ends the loop, keeping the documents
     * before it. E.g. three document lines followed by a non-JSON line give a tree of three
     * documents.
     */
    private boolean parseSampleResult(String collectionExpression, ShellResult result) {
        if (result.getStatus().isSuccess()) {
            List<Document> jsonStrings = new ArrayList<>(maxSampleSize);
            for (String line : Strings.nullToEmpty(result.getText()).split("\\n")) {
                line = line.trim();
                if (line.isEmpty())
                    continue;

                try {
                    DocumentField jsonDoc = jsonParser.parse(line, false);
                    jsonStrings.add(CommandBuilder.toDocument(jsonDoc));
                } catch (Exception e) {
                    Logger.debug(e, "Couldn't parse line '" + line + "'.");
                    break;
                }
            }

            if (jsonStrings.isEmpty()) {
                Logger.debug("Couldn't parse any lines, ignoring. Text was:\n" + result.getText());
                return false;
            }

            // isEnabled() is handed on to DocumentTreeBuilder while the samples are merged into
            // one tree.
            this.lastDocument = buildDocument(jsonStrings, this.isEnabled());

            // The caller already holds the lock; the reentrant lock raises its hold count here and
            // the finally lowers it again, so the outer unlock still releases it.
            lock.lock();
            try {
                sampleCache.put(collectionExpression, lastDocument);
            } finally {
                lock.unlock();
            }

            return true;
        }

        return false;
    }

    /**
     * Each item gets lazy suppliers for its qualified and styled names. Stream.toList returns an
     * unmodifiable list, so cached collection lists cannot be changed through callers.
     */
    private List<CompletionItem> toCompletionItems(List<String> names, String kind) {
        List<CompletionItem> result;

        Stream<CompletionItem> modifiers = names.stream().map(s -> new CompletionItem(s, kind, () -> resolveName(s, kind), (Supplier<StyledString>) () -> resolveStyledName(s, kind)));

        result = modifiers.toList();

        return result;
    }


    @Override
    public DocumentField lastDocument() {
        return lastDocument;
    }
}
