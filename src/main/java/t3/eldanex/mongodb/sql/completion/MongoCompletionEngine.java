/*
 * Computes completion proposals for the word at the caret. It finds the typed prefix, then offers
 * collection names when the text before the prefix ends in FROM, and otherwise sampled field
 * paths, functions and keywords, keeping the candidates that start with the prefix. Collection and
 * field lists are fetched through the session's current context on first use. They are cached per
 * database and per database.collection for the life of the engine, so later changes in the data
 * are not seen.
 */
package t3.eldanex.mongodb.sql.completion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.bson.Document;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.eldanex.mongodb.contentassist.CompletionProposalProvider;
import t3.utils.sql.parse.SqlNames;
import t3.utils.sql.parse.session.QuerySession;
import t3.utils.sql.parse.session.QuerySessionInfo;

/**
 * Code completion for the SQL editor: after FROM the collections of the session's database,
 * elsewhere the fields of the session's collection (sampled from its documents), the SQL
 * keywords and the aggregate functions. Names and fields are read once per database and
 * collection.
 */
public class MongoCompletionEngine implements CompletionProposalProvider {

    private static final List<String> KEYWORDS = List.of("SELECT", "DISTINCT", "FROM", "WHERE", "GROUP BY",
            "HAVING", "ORDER BY", "ASC", "DESC", "LIMIT", "OFFSET", "AND", "OR", "NOT", "IN", "LIKE", "IS NULL",
            "IS NOT NULL", "BETWEEN", "AS", "TRUE", "FALSE", "NULL");
    private static final List<String> FUNCTIONS = List.of("COUNT(*)", "COUNT(", "SUM(", "AVG(", "MIN(", "MAX(");
    /**
     * Case-insensitive and dot-all: matches text that ends with the word FROM, whitespace and at
     * most one opening [, backtick or double quote, e.g. "select * from [".
     */
    private static final Pattern FROM_BEFORE = Pattern.compile("(?is).*\\bfrom\\s+[\\[`\"]?$");
    /**
     * Number of documents read from a collection to gather its field paths.
     */
    private static final int SAMPLE_SIZE = 50;

    private final QuerySession session;
    private final Map<String, List<String>> collections = new HashMap<>();
    /**
     * Keyed by database + "." + collection. A failed sample stores whatever paths were gathered,
     * possibly none, and is not retried.
     */
    private final Map<String, List<String>> fields = new HashMap<>();

    public MongoCompletionEngine(QuerySession session) {
        this.session = session;
    }

    @Override
    public ICompletionProposal[] computeProposals(String text, int offset, int caretOffset) {
        int caret = Math.max(0, Math.min(caretOffset, text.length()));
        int start = caret;
        // Walks left over name characters. For example, the text "WHERE ad.ci" with the caret at
        // the end gives start 6 and prefix "ad.ci".
        while (start > 0 && isNameChar(text.charAt(start - 1))) {
            start--;
        }
        String prefix = text.substring(start, caret);
        // Only the text between offset and the prefix decides whether the prefix follows FROM.
        String before = text.substring(Math.max(0, offset), start);

        List<String> candidates = new ArrayList<>();
        if (FROM_BEFORE.matcher(before).matches()) {
            candidates.addAll(collectionNames());
        } else {
            candidates.addAll(fieldNames());
            candidates.addAll(FUNCTIONS);
            candidates.addAll(KEYWORDS);
        }
        List<ICompletionProposal> proposals = new ArrayList<>();
        String lower = prefix.toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            // An empty prefix keeps every candidate. A candidate equal to the prefix, ignoring
            // case, is dropped because accepting it would add nothing.
            if (candidate.toLowerCase(Locale.ROOT).startsWith(lower) && !candidate.equalsIgnoreCase(prefix)) {
                // Keywords, functions, names that isSimpleName accepts and dotted paths are
                // inserted as they are; any other name is wrapped in square brackets.
                String replacement = KEYWORDS.contains(candidate) || FUNCTIONS.contains(candidate) || SqlNames.isSimpleName(candidate)
                        || candidate.contains(".") ? candidate : "[" + candidate + "]";
                // Replaces the typed prefix starting at start and leaves the caret after the
                // inserted text.
                proposals.add(new CompletionProposal(replacement, start, prefix.length(), replacement.length()));
            }
        }
        return proposals.toArray(new ICompletionProposal[0]);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private List<String> collectionNames() {
        QuerySessionInfo info = session.getContext();
        if (info == null || info.getConnection() == null || info.getDatabase() == null) {
            return List.of();
        }
        // A listing error is logged and an empty list is cached for that database.
        return collections.computeIfAbsent(info.getDatabase(), database -> {
            try {
                return info.getConnection().listCollections(database, false);
            } catch (Exception e) {
                Logger.debug(e, "Could not list the collections of {}", database);
                return List.of();
            }
        });
    }

    private List<String> fieldNames() {
        QuerySessionInfo info = session.getContext();
        if (info == null || info.getConnection() == null || info.getDatabase() == null || info.getCollection() == null) {
            return List.of();
        }
        Connection connection = info.getConnection();
        return fields.computeIfAbsent(info.getDatabase() + "." + info.getCollection(), key -> {
            TreeSet<String> names = new TreeSet<>();
            try {
                for (Document document : connection.getDatabase(info.getDatabase()).getCollection(info.getCollection())
                        .find().limit(SAMPLE_SIZE)) {
                    collectPaths(document, "", names, 0);
                }
            } catch (Exception e) {
                Logger.debug(e, "Could not sample the fields of {}", key);
            }
            return new ArrayList<>(names);
        });
    }

    private static void collectPaths(Document document, String parent, TreeSet<String> into, int depth) {
        document.forEach((name, value) -> {
            String path = parent + name;
            into.add(path);
            // Recursion stops at depth 2, so {a:{b:{c:{d:1}}}} yields a, a.b and a.b.c but not
            // a.b.c.d. Documents inside arrays are not entered.
            if (value instanceof Document nested && depth < 2) {
                collectPaths(nested, path + ".", into, depth + 1);
            }
        });
    }
}
