/*
 * Computes code-completion proposals for a MongoDB shell script at a cursor offset. It merges
 * proposals from an ANTLR JavaScript parse with proposals from a TypeScript completion service.
 * computeCompletions calls computeProposals, which finds the token at the cursor, resolves the
 * chain of member accesses into linked ParseContext values through resolveChain, and picks
 * sources: shell commands, database and collection names, field keys from sampled documents,
 * operators, global identifiers and static type members. Items are filtered by server version and
 * by shell type, which follows the runtime class of the connection. Each item then becomes a
 * CompletionProposal in createProposal, optionally rewritten by a CompletionEditor that adds a
 * path prefix, quotes or a getCollection(...) wrapper.
 */
package t3.utils.completion;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.Token;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.AppRuntime;
import app.utils.AsyncTasks;
import app.utils.CompletionItem;
import app.utils.ShellType;
import t3.utils.connman.version.Version;
import t3.utils.script.parser.javascript.CallArgumentsContext;
import t3.utils.script.parser.javascript.IndexArgumentsContext;
import t3.utils.shell.session.MongoshContext;
import t3.utils.shell.session.ParserContext;
import t3.utils.shell.session.ServerConnection;
import t3.utils.typescript.TypeScriptCancelledException;
import t3.utils.typescript.TypeScriptException;

public class MongoCompletionProvider2 {

    /**
     * Released and set to null by dispose; after that getTypeScriptProposals returns an empty list
     * instead of calling it.
     */
    private TypeScriptCompletionService tsService;
    /**
     * Supplies database names, collection names and sampled documents for the proposals, and the
     * version used to filter operators.
     */
    private ShellCompletionSource schema;
    /**
     * Server version used to keep or drop items by their version bounds; when null,
     * filterProposals applies no version check at all.
     */
    private Version connectionFilter;

    /**
     * Called again on every use, both to extend the shell commands and in isKnownWord, so its
     * result may change between calls; it must return CompletionItem values.
     */
    private Supplier extraProposals;
    /**
     * Starts as an unset SettableFuture and is replaced by the background parse task whenever a
     * large script is completed.
     */
    private ListenableFuture pendingResult;
    /**
     * Its runtime class (MongoshContext or ParserContext) selects which shell's version bounds
     * apply, and it provides the extra members keyed by chain.
     */
    private ServerConnection connection;
    
    /**
     * With no connection there is no version filter and no shell-type filtering until a filter or
     * connection is set.
     */
    public MongoCompletionProvider2() {
        this(null);
    }

    public MongoCompletionProvider2(ServerConnection connection) {
        this.connection = connection;
        tsService = new TypeScriptCompletionService();
        pendingResult = SettableFuture.create();
        extraProposals=null;
        // The version filter is taken once from the connection here; setConnection does not
        // refresh it.
        connectionFilter = connection != null ? connection.getServerVersion() : null;
    }

    public Version getConnectionFilter() {
        return connectionFilter;
    }

    public void setConnectionFilter(Version connectionFilter) {
        this.connectionFilter = connectionFilter;
    }

    /**
     * Changes shell-type filtering and the source of extra members, but leaves connectionFilter as
     * it was.
     */
    public void setConnection(ServerConnection connection) {
        this.connection = connection;
    }
    
    public ShellCompletionSource getSchema() {
        return schema;
    }

    public void setSchema(ShellCompletionSource schema) {
        this.schema = schema;
    }

    public void setExtraProposals(Supplier extraProposals) {
        this.extraProposals = extraProposals;
    }

    /**
     * Idempotent: a second call finds tsService null and does nothing.
     */
    public void dispose() {
        if (tsService != null) {
            tsService.release();
            tsService = null;
        }
    }

    /**
     * Returns null on cancellation or interruption, on any other failure, and also when no parse
     * node was found at the cursor. Only the non-cancellation failures are also dumped to disk
     * through logCompletionFailure.
     */
    public CompletionList getCompletionProposals(String source, int offset) {
        CompletionList result = null;
        try {
            result = computeCompletions(source, offset);
        } catch (InterruptedException | CancellationException ie) {
            Logger.debug(ie, "computeCompletionProposals task was cancelled");
        } catch (Exception eee) {
            Logger.error(eee, "Exception while getting MongoDB custom completion proposals");
            logCompletionFailure(source, offset, eee);
        }
        return result;
    }
    
    /**
     * Parses the whole source on every call. It returns the parser proposals together with a flag
     * saying whether TypeScript proposals should be added, the text typed so far, the token at the
     * cursor and the node being completed.
     */
    public CompletionResult computeProposals(String source, int offset) {
        List<CompletionProposal> proposals = new ArrayList<>();
        boolean includeTypeScript = false;
        String prefix;
        long start = System.currentTimeMillis();
        ParseNode component = null;
        t3.utils.script.parser.javascript.JavaScriptLexer lexer = new t3.utils.script.parser.javascript.JavaScriptLexer(CharStreams.fromString(source));
        // Incomplete code at the cursor routinely fails to parse, so the console listeners are
        // removed to keep those syntax errors out of standard error.
        lexer.removeErrorListener(ConsoleErrorListener.INSTANCE);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        t3.utils.script.parser.javascript.JavaScriptParser parser = new t3.utils.script.parser.javascript.JavaScriptParser(tokens);
        parser.removeErrorListener(ConsoleErrorListener.INSTANCE);
        CompletionToken token = CompletionToken.create(parser.program(), tokens, offset);
        
        // Maps a chain key to extra CompletionItems; it stays empty when there is no connection.
        Map extraItemMembers = Collections.emptyMap();
        if (connection != null) {
            extraItemMembers = connection.getExtraMembers();
        }
        component = token.getValueRange();
        
        // Used only for the log line below.
        String path = "null";
        if (component != null) {
            path = (String) component.getChain().stream().map(Object::toString).collect(Collectors.joining("."));
        }
        Logger.info("component: " + path);
        ScanState kind = token.getKind();
        // Inside a comment no proposals are added and includeTypeScript stays false, but the
        // prefix is still computed from the value range.
        if ((kind == ScanState.SingleLineComment) || (kind == ScanState.MultiLineComment)) {
        
        } else {
            Token callToken = token.getCallToken();
            // Shell-command case: the word at the call token is the first word of a known command.
            // Example: the call token starts at 3 and the offset is 7, so i is 4 and the prefix is
            // the first four characters of the text running from the call token to the current
            // token.
            if ((callToken != null) && isKnownWord(callToken)) {
                int i = offset - callToken.getStartIndex();
                String text = tokens.getText(callToken, token.getToken());
                prefix = text.substring(0, i);
                if (!prefix.isEmpty()) {
                    addDatabaseNameProposals(proposals);
                }
                // A synthetic node named after the typed command text replaces the parsed one, so
                // the prefix and the end-position test in computeCompletions work on the command
                // text. includeTypeScript stays false on this path.
                component = FieldNode.ofName(prefix, callToken.getStartIndex());
            } else if (component != null) {
                // Member proposals are offered even inside string literals, such as an index key
                // being typed, while identifier proposals need plain code. includeTypeScript is
                // set even when the node is not completable.
                if (component.isCompletable()) {
                    CompletionTarget completionTarget = token.getCompletionTarget();
                    if (completionTarget != null) {
                        addMemberProposals(component, completionTarget, extraItemMembers, kind, proposals);
                    }
                    if (kind == ScanState.Code) {
                        addIdentifierProposals(component, offset, completionTarget, extraItemMembers, proposals);
                    }
                }
                includeTypeScript = true;
            }
        }
        long end = System.currentTimeMillis();
        Logger.info("Parser completion proposals took " + (end - start) + "ms");
        // Recomputed from the final node, which may be the synthetic command node made above.
        prefix = (component != null) ? component.getPrefix(offset) : "";
        return new CompletionResult(includeTypeScript, prefix, token, component, proposals);
    }

    /**
     * Throws only what the background parse or the future wait raises; getCompletionProposals
     * converts these into a null result.
     */
    private CompletionList computeCompletions(String source, int offset)
            throws ExecutionException, InterruptedException {

        SettableFuture<String> prefixFuture = SettableFuture.create();
        CompletionResult pendingCompletions;
        List<CompletionProposal> proposals;
        List<CompletionProposal> tsProposals;
        // Large scripts are parsed in the background while the TypeScript proposals are computed
        if (source.length() > 20_000) {
            // The TypeScript query gets prefixFuture, which is completed once the background parse
            // finishes or fails with the parse error; on failure the TypeScript cache is also
            // cleared. TypeScript proposals are always requested on this path but are dropped when
            // the parse says they are not wanted. pendingResult.get() rethrows a parse failure as
            // ExecutionException.
            pendingResult = AsyncTasks.submit(() -> computeProposals(source, offset), "Compute javaScript completion proposals");
            AsyncTasks.onCompletion(pendingResult, (Consumer<CompletionResult>) completion -> {
                prefixFuture.set(completion.prefix);
            }, (Consumer<Throwable>) errorCallback -> {
                prefixFuture.setException(errorCallback);
                tsService.clearCache();
            });
            tsProposals = getTypeScriptProposals(source, offset, prefixFuture);
            pendingCompletions = (CompletionResult) pendingResult.get();
            proposals = pendingCompletions.proposals;
            if (pendingCompletions.includeTypeScript) {
                proposals.addAll(tsProposals);
            }
        } else {
            // Small scripts are parsed first, so the TypeScript service is queried only when the
            // parse asks for it, and its prefix is already known.
            pendingCompletions = computeProposals(source, offset);
            prefixFuture.set(pendingCompletions.prefix);
            proposals = pendingCompletions.proposals;
            if (pendingCompletions.includeTypeScript) {
                tsProposals = getTypeScriptProposals(source, offset, prefixFuture);
                proposals.addAll(tsProposals);
            }
        }

        ParseNode component = pendingCompletions.node;
        if (component != null) {
            // When the node ends before the cursor, nothing typed belongs to it. Example: a node
            // named "find" starting at 10 ends at 14; with the offset at 15 the list gets an empty
            // prefix and an empty replaced name.
            int componentEndsAt = component.getStartIndex() + component.getName().length();
            return (componentEndsAt < offset)
                    ? new CompletionList("", "", false, offset, proposals)
                    : new CompletionList(pendingCompletions.prefix, component.getName(),
                            pendingCompletions.token.isEndsAtCursor(), offset, proposals);
        }
        return null;
    }

    /**
     * Expands each shell command containing "<database-name>" once for every entry in
     * rawDatabaseNames. That list always begins with an empty-named "database" item, so the
     * placeholder is also replaced by an empty string. Example: a command "x <database-name>" with
     * databases a and b yields "x ", "x a" and "x b".
     */
    private void addDatabaseNameProposals(List<CompletionProposal> proposals) {
        ShellCompletionSource schema = getSchema();
        List<CompletionItem> rawDatabaseNames = new ArrayList();
        rawDatabaseNames.add(new CompletionItem("", "database"));
        rawDatabaseNames.addAll(schema.listDatabases());
        // Copying into a new list lets the extra proposals be appended without altering the shared
        // shellCommands list.
        List rawProposals = new LinkedList(ShellCompletionData.shellCommands);
        if (extraProposals != null) {
            rawProposals.addAll((Collection) extraProposals.get());            
        }
        List<CompletionProposal> dbProposals = new ArrayList<>();
        for (Object item : rawProposals) {
            CompletionItem compItem = (CompletionItem) item;
            String name = compItem.getName();
            String type = compItem.getType();
            String signature = compItem.getSignature();
            String template = compItem.getTemplate();
            String doc = compItem.getDocumentation();

            if (!name.contains("<database-name>") || rawDatabaseNames.isEmpty()) {
                dbProposals.add(createProposal(name, type, signature, template, doc));
                continue;
            }

            List<CompletionProposal> computed = rawDatabaseNames.stream().map((dbItem) -> {
                String dbName = dbItem.getName();
                StyledString dbLabel = dbItem.getLabel();
                String enhancedName = name.replace("<database-name>", dbName);
                // The label shows the database's own styled label in place of the placeholder,
                // while the inserted name uses the plain database name.
                StyledString boldedLabel = t3.utils.styling.StyledStrings.replacePlaceholder(name, "<database-name>", dbLabel);
                // The command's own documentation wins; the database documentation is used only
                // when the command has none.
                String enhancedDoc = (doc != null) ? doc : dbItem.getDocumentation();
                return createProposal(enhancedName, type, signature, template, enhancedDoc, boldedLabel);
            }).toList();

            dbProposals.addAll(computed);
        }

        proposals.addAll(dbProposals);
    }

    /**
     * Dispatches on what is being completed. An index access on a database gives collection names.
     * For a function call, the parent context of the resolved range is the receiver of the call: a
     * database gives collection names for getCollection and database names for getSiblingDB or
     * getSisterDB. A collection gives operators and field keys at an object-literal key, or
     * hashtags and map fields at a value. A query cursor gives field keys for sort.
     */
    private void addMemberProposals(ParseNode component, CompletionTarget node, Map items, ScanState scanState, List<CompletionProposal> items1) {
        ParseNode range = node.getRange();
        ParseContext parseContext = resolveChain(range, schema, items);
        if (node.getKind() == CallKind.IndexAccess) {
            if (parseContext.getTypes().contains("database")) {
                addCollectionProposals(component, parseContext, scanState, items1);
            }
        } else if (node.getKind() == CallKind.FunctionCall) {
            // The resolved range ends with the called method itself, so its parent context is the
            // receiver object.
            ParseContext callableParseContext = parseContext.getParent();
            String methodName = range.getName();
            if ((callableParseContext != null) && callableParseContext.getTypes().contains("database")) {
                if ("getCollection".equals(methodName)) {
                    addCollectionProposals(component, callableParseContext, scanState, items1);
                } else if (("getSiblingDB".equals(methodName)) || ("getSisterDB".equals(methodName))) {
                    addSiblingDbProposals(component, callableParseContext, scanState, items1);
                }
            } else if ((callableParseContext != null) && callableParseContext.getTypes().contains("collection")) {
                List nodeItems = node.getItems();
                if (ScopeType.isElementObjectLiteralKey(nodeItems)) {
                    addOperatorProposals(component, callableParseContext, items1);
                    addCollectionFieldProposals(component, callableParseContext, scanState, items1);
                } else if (ScopeType.isElementObjectLiteralField(nodeItems)) {
                    addHashtagProposals(component, scanState, items1);
                    addMapFieldProposals(component, callableParseContext, scanState, items1);
                }
            } else if (callableParseContext != null && callableParseContext.getTypes().contains("query-cursor")) {
                if ("sort".equals(methodName)) {
                    ParseContext collectionParseContext = null;
                    ParseContext secondLevelContext = callableParseContext;
                    // Walks up past query-cursor receivers, recording any collection context it
                    // meets, and stops at the first context that is neither. Example: in
                    // db.orders.find().limit(5).sort({ the walk passes limit and find, records
                    // orders, then stops at db.
                    while ((secondLevelContext.getParent() != null)) {
                        secondLevelContext = secondLevelContext.getParent();
                        Set<String> secondLevelKinds = secondLevelContext.getTypes();
                        if (secondLevelKinds.contains("collection")) {
                            collectionParseContext = secondLevelContext;
                        } else if (!secondLevelKinds.contains("query-cursor")) {
                            break;
                        }
                    }
                    if (collectionParseContext != null) {
                        List nodeItems = node.getItems();
                        if (ScopeType.isElementObjectLiteralKey(nodeItems)) {
                            addCollectionFieldProposals(component, collectionParseContext, scanState, items1);
                        }
                    }

                }
            }
        }
    }

    /**
     * Items are keyed by dotted path, "" being top-level fields. The scope is the dotted names of
     * the parent chain, so a key typed inside a nested object looks up that object's path.
     * Top-level keys without alwaysQuotes are quoted only when they are not identifiers; any other
     * key gets the parent path plus "." and is then quoted, which yields dotted-notation keys.
     */
    private void addScopedProposals(Map items, ParseNode component, ScanState scanState, List<CompletionProposal> proposals, boolean alwaysQuotes) {
        String scope = "";
        ParseNode parent = component.getParent();
        if (parent != null) {
            scope = (String) parent.getChain().stream().map(ParseNode::getName).collect(Collectors.joining("."));
        }
        List scopedItems = (List) items.get(scope);
        if (scopedItems != null) {
            CompletionEditor edit;
            if (scope.isEmpty() && !alwaysQuotes) {
                edit = quoteUnlessIdentifier(scanState);
            } else {
                edit = prefixEdit(component, true).andThen(quoteEdit(scanState));
            }
            proposals.addAll(toProposals(scopedItems, edit));
        }
    }

    private void addCollectionFieldProposals(ParseNode component, ParseContext parseContext, ScanState scanState, List<CompletionProposal> proposals) {
        // Field keys come from indexing sampled documents of the collection; the subclass hook may
        // add more before scoping.
        Map items = resolveMembers(parseContext, schema);
        addExtraMembers(items, component, parseContext, scanState);
        addScopedProposals(items, component, scanState, proposals, false);
    }

    private void addMapFieldProposals(ParseNode component, ParseContext parseContext, ScanState scanState, List<CompletionProposal> proposals) {
        // Starts empty and is filled only by the addExtraMapMembers hook, so by default no
        // map-field proposals are produced.
        Map items = new HashMap();
        addExtraMapMembers(items, component, parseContext, scanState);
        addScopedProposals(items, component, scanState, proposals, true);
    }

    /**
     * The context is not consulted; every known database is listed.
     */
    private List getDatabaseNames(ParseContext parseContext) {
        return schema.listDatabases();
    }

    private List getChildProposalNames(ParseContext parseContext) {
        return resolveChildren(parseContext, getSchema());
    }

    /**
     * Gives collection names only for database contexts: by the resolved name, or by the literal
     * argument of getSiblingDB or getSisterDB. Returns null otherwise, which callers treat as no
     * proposals.
     */
    private static List resolveChildren(ParseContext parseContext, ShellCompletionSource schema) {
        List childProposals = null;
        if (parseContext.getTypes().contains("database")) {
            if (parseContext.isResolved()) {
                childProposals = schema.listCollections(parseContext.getResolvedName());
            } else if (parseContext.getKind() == CompletionContextKind.DatabaseGetSiblingOrSisterDB) {
                childProposals = schema.listCollectionsIn(parseContext.getName());
            }
        }
        return childProposals;
    }

    /**
     * Turns sampling on for the schema, then samples documents either for a resolved collection or
     * for a named collection inside its parent database context. Expression contexts, such as a
     * computed call result, give no fields. The result is never null: a null from indexFieldKeys
     * becomes an empty map.
     */
    private static Map resolveMembers(ParseContext parseContext, ShellCompletionSource schema) {
        Map memberProposals = Collections.emptyMap();
        if (schema != null) {
            schema.setEnabled(true);
        }
        if (parseContext.isResolved()) {
            memberProposals = ShellCompletionSource.indexFieldKeys(schema.sampleDocumentsOf(parseContext.getResolvedName()));
        } else {
            CompletionContextKind completionContextKind = parseContext.getKind();
            if (completionContextKind != CompletionContextKind.Expression) {
                String name = parseContext.getName();
                ParseContext parseContext2 = parseContext.getParent();
                if (parseContext2.getTypes().contains("database")) {
                    if (parseContext2.isResolved()) {
                        memberProposals = ShellCompletionSource.indexFieldKeys(schema.collectionDocumentsIn(parseContext2.getResolvedName(), name));
                    } else if (parseContext2.getKind() == CompletionContextKind.DatabaseGetSiblingOrSisterDB) {
                        memberProposals = ShellCompletionSource.indexFieldKeys(schema.collectionDocuments(parseContext2.getName(), name));
                    }
                }
            }
        }
        return memberProposals == null ? Collections.emptyMap() : memberProposals;
    }

    // Extension point for subclasses; adds nothing by default.
    protected void addExtraMembers(Map itemMembers, ParseNode component, ParseContext collectionContext, ScanState kind) {
    }

    // Extension point for subclasses; adds nothing by default.
    protected void addExtraMapMembers(Map items, ParseNode component, ParseContext collectionContext, ScanState kind) {
    }

    private void addOperatorProposals(ParseNode compoent, ParseContext parseContext, List<CompletionProposal> proposals) {
        if (compoent.acceptsProposals()) {
            // Operators are bounded by the version the schema reports for "db" rather than by
            // connectionFilter, and use the generic version bounds of each item.
            List rawProposals = filterByConnection((ImmutableList) ShellCompletionData.typeMembers.get("operators"), schema.getVersion("db"));
            proposals.addAll(toProposals(rawProposals));
        }
    }

    private void addHashtagProposals(ParseNode component, ScanState scanState, List<CompletionProposal> proposals) {
        ImmutableList rawProposals = (ImmutableList) ShellCompletionData.typeMembers.get("hashtags");
        // Hashtags are offered only in plain code, not inside a string literal.
        if (scanState == ScanState.Code && component.acceptsProposals()) {
            proposals.addAll(toProposals(rawProposals));
        }
    }

    private void addSiblingDbProposals(ParseNode component, ParseContext parseContext, ScanState scanState, List<CompletionProposal> proposals) {
        if (component.acceptsProposals()) {
            List databaseNames = getDatabaseNames(parseContext);
            if (databaseNames != null) {
                // Each database name replaces the node text relative to the chain root and is
                // quoted for the current scan state.
                proposals.addAll(toProposals(databaseNames, prefixEdit(component, false).andThen(quoteEdit(scanState))));
            }
        }
    }

    /**
     * Has no acceptsProposals check. Names that start with "_" or are not identifiers are inserted
     * as getCollection("...") by collectionNameEdit.
     */
    private void addCollectionNameProposals(ParseContext parseContext, List<CompletionProposal> proposals) {
        List names = getChildProposalNames(parseContext);
        if (names != null) {
            proposals.addAll(toProposals(names, collectionNameEdit()));
        }
    }

    private void addCollectionProposals(ParseNode component, ParseContext parseContext, ScanState scanState, List<CompletionProposal> proposals) {
        if (component.acceptsProposals()) {
            List childProposals = getChildProposalNames(parseContext);
            if (childProposals != null) {
                proposals.addAll(toProposals(childProposals, prefixEdit(component, false).andThen(quoteEdit(scanState))));
            }
        }
    }

    /**
     * Adds global identifiers, and shell commands when there is no completion target, only if the
     * node accepts proposals. Members of the receiver are resolved only when the cursor lies
     * within or at the end of the node. Example: "fi" starting at 3 with the offset at 5 gives 3 +
     * 2 >= 5, so the parent chain is resolved.
     */
    private void addIdentifierProposals(ParseNode component, int offset, CompletionTarget completionTarget, Map memberProposals, List<CompletionProposal> proposals) {
        if (component.acceptsProposals()) {
            if (completionTarget == null) {
                addDatabaseNameProposals(proposals);
            }

            Version connectionVersion = getConnectionFilter();
            List identifierProposals = filterByServerType(ShellCompletionData.globalIdentifiers, connectionVersion);
            identifierProposals = toProposals(identifierProposals);
            // Marks these proposals as global so they can be told apart from members of a
            // receiver.
            identifierProposals.forEach((proposal) -> ((CompletionProposal) proposal).setGlobal(true));
            proposals.addAll(identifierProposals);
        }

        ParseContext parseContext = null;
        if (component.getStartIndex() + component.getName().length() >= offset) {
            ParseNode n = component.getParent();
            parseContext = resolveChain(n, schema, memberProposals);
        }

        memberProposals = new HashMap(memberProposals);
        // With no resolved receiver, the key is whatever ParseContext.toKey gives for null.
        String chainKey = ParseContext.toKey(parseContext);
        List extraProposals = (List) memberProposals.get(chainKey);
        List rawProposals = (List) ShellCompletionData.typeMembers.get(chainKey);
        // Database receivers get their collection names in addition to any member proposals.
        if ((parseContext != null) && parseContext.getTypes().contains("database")) {
            addCollectionNameProposals(parseContext, proposals);
        }
        // The extra and static members for the key win; only when neither exists are the static
        // members of every type in the context added.
        if ((extraProposals != null) || (rawProposals != null)) {
            mergeAndAdd(extraProposals, rawProposals, proposals);
        } else if (parseContext != null) {
            addDatabaseProposals(parseContext.getTypes(), proposals);
        }
    }

    /**
     * When both lists exist, the result keeps only the names in the extra list, in its order,
     * using the static item wherever one shares the name. Example: extras [a, b] and static [b',
     * c] give [a, b']. The result is then filtered by shell version and edited by
     * collectionNameEdit.
     */
    private void mergeAndAdd(List<CompletionItem> extraProposals, List<CompletionItem> rawProposals, List<CompletionProposal> proposals) {
        List<CompletionItem> mergedProposals = new ArrayList<>();
        if (extraProposals != null) {
            mergedProposals.addAll(extraProposals);
        }
        if (rawProposals != null) {
            if (extraProposals == null) {
                mergedProposals.addAll(rawProposals);
            } else {
                mergedProposals = mergeByName(mergedProposals, rawProposals);
            }
        }
        mergedProposals = filterByServerType(mergedProposals, getConnectionFilter());
        proposals.addAll(toProposals(mergedProposals, collectionNameEdit()));
    }

    /**
     * A context carries several types, such as "function" and "collection", and the static members
     * of each known type are added. The order follows the set's iteration order.
     */
    private void addDatabaseProposals(Set<String> parseContextItems, List<CompletionProposal> proposals) {
        for (String string : parseContextItems) {
            if (ShellCompletionData.typeMembers.containsKey(string)) {
                List databaseProposals = (List) ShellCompletionData.typeMembers.get(string);
                databaseProposals = filterByServerType(databaseProposals, getConnectionFilter());
                proposals.addAll(toProposals(databaseProposals));
            }
        }
    }

    /**
     * Uses the shell-independent version bounds of each item. The shell type is used only to drop
     * items the current shell does not support, and no shell check is made when the connection is
     * of neither class.
     */
    private List filterByConnection(ImmutableList<CompletionItem> items, Version version) {
        ShellType serverType = null;
        if (connection instanceof MongoshContext) {
            serverType = ShellType.MONGOSH;
        } else if (connection instanceof ParserContext) {
            serverType = ShellType.MONGO;
        }
        return filterProposals(items, version, serverType, (CompletionItem item) -> item.getMinVersions().getVersion(), (CompletionItem item) -> item.getMaxVersions().getVersion());
    }

    /**
     * Uses the bounds specific to mongosh or the legacy mongo shell. When the connection is of
     * neither class, the list is returned untouched, with no version check either.
     */
    private List filterByServerType(List<CompletionItem> items, Version version) {
        if (connection instanceof MongoshContext) {
            return filterProposals(items, version, ShellType.MONGOSH, (CompletionItem item) -> item.getMinVersions().getMongoshVersion(), (CompletionItem item) -> item.getMaxVersions().getMongoshVersion());
        } else if (connection instanceof ParserContext) {
            return filterProposals(items, version, ShellType.MONGO, (CompletionItem item) -> item.getMinVersions().getMongoVersion(), (CompletionItem item) -> item.getMaxVersions().getMongoVersion());
        } else {
            return items;
        }
    }

    /**
     * The minimum is inclusive and the maximum exclusive. Example: version 5.0 with min 4.4 and
     * max 6.0 is kept, but dropped if max is 5.0. A null bound is open, and a null version keeps
     * every item that passed the shell check.
     */
    private List filterProposals(List<CompletionItem> items, Version version, ShellType serverType, Function<CompletionItem, Version> minVersion, Function<CompletionItem, Version> maxVersion) {
        List<CompletionItem> filteredItems = new ArrayList();
        for (CompletionItem item : items) {
            if ((serverType != null) && !item.supports(serverType))
            {
                continue;
            }
            Version min = null;
            Version max = null;
            if (item.getMinVersions() != null) {
                min = minVersion.apply(item);
            }
            if (item.getMaxVersions() != null) {
                max = maxVersion.apply(item);
            }
            if (version == null
                    || (((min == null) || version.isAtLeast(min)) && ((max == null) || version.isBefore(max)))) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    /**
     * Returns an empty list when the service is disposed or the call fails. Cancellation and
     * interruption are logged at debug level only; TypeScript and execution failures also dump the
     * script through logCompletionFailure.
     */
    private List getTypeScriptProposals(String source, int offset, Future<String> prefixFuture) {
        long start = System.currentTimeMillis();
        List proposals = new ArrayList();
        try {
            if (tsService != null) {
                proposals = tsService.getCompletions(source, offset, prefixFuture);
            }
        } catch (TypeScriptCancelledException ce) {
            Logger.debug(ce, "getTypeScriptCompletionProposals task was cacelled");
        } catch (TypeScriptException ee) {
            logCompletionFailure(source, offset, ee);
            Logger.error(ee, "Exception while computing TypeScript completion proposals");
        } catch (InterruptedException ex) {
            Logger.debug(ex, "getTypeScriptCompletionProposals task was cacelled");
        } catch (ExecutionException ee) {
            logCompletionFailure(source, offset, ee);
            Logger.error(ee, "Exception while computing TypeScript completion proposals");
        }
        long end = System.currentTimeMillis();
        Logger.info("getTypeScriptCompletionProposals() took " + (end - start) + "ms");
        return proposals;
    }

    private static List mergeByName(List<CompletionItem> items, List<CompletionItem> otherItems) {
        // When the other list has duplicate names, the first item with that name is kept.
        Map<String, CompletionItem> indexedOtherItems = (Map<String, CompletionItem>) otherItems.stream()
                .collect(Collectors.toMap(CompletionItem::getName, Function.identity(),
                        (x, y) -> x));
        List itemsMergedByName = (List<CompletionItem>) items.stream()
                .map(item -> {
                    CompletionItem match = indexedOtherItems.get(item.getName());
                    if (match == null) {
                        return item;
                    }
                    return match;
                })
                .collect(Collectors.toList());
        return itemsMergedByName;
    }

    /**
     * Holds the first whitespace-delimited word of each shell command name; for "x
     * <database-name>" that is "x".
     */
    private static final Set<String> keywordWords = collectFirstWords(ShellCompletionData.shellCommands);

    private static Set<String> collectFirstWords(List<CompletionItem> commands) {
        return commands.stream().map(item -> item.getName().split("\\s", -1)[0]).collect(Collectors.toSet());
    }

    /**
     * The extra commands are fetched from the supplier and split again on every call.
     */
    private boolean isKnownWord(Token token) {
        String word = token.getText();
        if (keywordWords.contains(word)) {
            return true;
        }
        if (extraProposals != null) {
            return collectFirstWords((List) extraProposals.get()).contains(word);
        }
        return false;
    }

    /**
     * Primitive value types are shown as "var" and "undefined" as "unknown"; any other type passes
     * through unchanged.
     */
    private static String normalizeType(String type) {
        switch (type) {
            case "string":
            case "number":
            case "boolean":
                type = "var";
                break;
            case "undefined":
                type = "unknown";
        }
        return type;
    }

    /**
     * Walks the node chain from its root and builds one ParseContext per step, each linked to the
     * previous one as parent. A field gives one step; a call gives a function step whose name
     * becomes the string literal passed to getCollection, getSiblingDB or getSisterDB; an index
     * access gives two steps. A step's types come from its own types, the matching member under
     * the previous key, "collection" when the previous context is a database, and the method
     * result types of the receiver for calls.
     */
    public static ParseContext resolveChain(ParseNode component, ShellCompletionSource schema, Map itemMembers) {
        if (component == null) {
            return null;
        }
        ParseContext result = null;
        Set<String> contextTypes = new HashSet<>();
        ImmutableMap rawMembers = (ImmutableMap) ShellCompletionData.typeMembers;
        for (ParseNode i : (List<ParseNode>) component.getChain()) {
            // Steps are popped last-in first-out, so for an index access the name pushed last is
            // resolved before the index value.
            Stack items = new Stack();
            String prefix = i.getName();
            if (i instanceof FieldNode) {
                items.push(new CopyMode(prefix, CompletionContextKind.Identifier));
            } else if (i instanceof TokenNode) {
                CallArgumentsContext token = ((TokenNode) i).getToken();
                Set types = new HashSet();
                types.add("function");
                CompletionContextKind kind = CompletionContextKind.Expression;

                if (contextTypes.contains("database")
                        && "getCollection".equals(prefix)) {
                    // The literal argument is used as the name only when it evaluates to a
                    // non-blank string, but "collection" is added whenever an argument is present.
                    if (!token.arguments().isEmpty()) {
                        String argumentValue = ScriptParseUtils.evaluateString(token.argument(0).expression(), Integer.MAX_VALUE);
                        if (StringUtils.isNotBlank(argumentValue)) {
                            prefix = argumentValue;
                            kind = CompletionContextKind.DatabaseGetCollection;
                        }
                        types.add("collection");
                    }
                } else if (contextTypes.contains("database")
                        && (("getSiblingDB".equals(prefix)) || ("getSisterDB".equals(prefix)))) {
                    if (!token.arguments().isEmpty()) {
                        String argumentValue = ScriptParseUtils.evaluateString(token.argument(0).expression(), Integer.MAX_VALUE);
                        if (StringUtils.isNotBlank(argumentValue)) {
                            prefix = argumentValue;
                            kind = CompletionContextKind.DatabaseGetSiblingOrSisterDB;
                        }
                        types.add("database");
                    }
                }
                items.push(new CopyMode(prefix, kind, types));
            } else if (i instanceof ParsedNode) {
                ParsedNode parsedNode = (ParsedNode) i;
                String name = parsedNode.getName();
                // Used as the index value when the brackets contain no expression.
                String indexValue = "?";
                IndexArgumentsContext parseToken = parsedNode.getParseToken();
                if (!parseToken.expressions().isEmpty()) {
                    indexValue = ScriptParseUtils.evaluateString(parseToken.expression(0), Integer.MAX_VALUE);
                }
                items.push(new CopyMode(indexValue, CompletionContextKind.MemberIndexAccess));
                if (ScriptParseUtils.isIdentifier(name)) {
                    items.push(new CopyMode(name, CompletionContextKind.Identifier));
                } else {
                    items.push(new CopyMode(name, CompletionContextKind.Expression));
                }
            } else {
                items.push(new CopyMode(prefix, CompletionContextKind.Expression));
            }
            while (!items.isEmpty()) {
                String memberMapKey = ParseContext.toKey(result);
                List<CompletionItem> rawNextContextProposals = null;
                List<CompletionItem> extraNextContextProposals = null;
                // Member types are looked up only at the top level or after an identifier, so the
                // results of calls and index expressions take no types from member tables.
                if ((result == null) || (result.getKind() == CompletionContextKind.Identifier)) {
                    rawNextContextProposals = (List) rawMembers.get(memberMapKey);
                    extraNextContextProposals = (List) itemMembers.get(memberMapKey);
                }
                CopyMode mode = (CopyMode) items.pop();
                String modeName = mode.name;
                if (modeName == null) {
                    // A step without a name stops resolution, and the whole chain gives null.
                    return null;
                }
                Set<String> modeTypes = new HashSet<>(mode.types);
                if (rawNextContextProposals != null) {
                    rawNextContextProposals.stream()
                            .filter((proposalItem) -> modeName.equals(proposalItem.getName()))
                            .findFirst()
                            .ifPresent((match) -> modeTypes.add(match.getType()));
                }
                if (extraNextContextProposals != null) {
                    extraNextContextProposals.stream()
                            .filter((proposalItem) -> modeName.equals(proposalItem.getName()))
                            .findFirst()
                            .ifPresent((match) -> modeTypes.add(match.getType()));
                }
                if (contextTypes.contains("database")) {
                    modeTypes.add("collection");
                }

                if ((i instanceof TokenNode)) {
                    // The types of the receiver select which result-type table is searched for the
                    // method name.
                    for (String type : contextTypes) {
                        ImmutableMap members = (ImmutableMap) ShellCompletionData.methodResultTypes.get(type);
                        if (members != null) {
                            ImmutableSet typeItems = (ImmutableSet) members.get(modeName);
                            if (typeItems != null) {
                                modeTypes.addAll(typeItems);
                            }
                        }
                    }
                }
                CompletionContextKind nextMode = mode.kind;
                result = new ParseContext(modeName, nextMode, modeTypes, result);
                // These types become the receiver types for the next step, so each step sees only
                // the types of the step directly before it.
                contextTypes = modeTypes;
            }
        }
        return result;
    }

    private static CompletionProposal createProposal(String name, String type, String signature, String template, String doc) {
        return createProposal(name, type, signature, template, doc, null, null);
    }

    private static CompletionProposal createProposal(String name, String type, String signature, String template, String doc, StyledString details) {
        return createProposal(name, type, signature, template, doc, details, null);
    }

    /**
     * Function-like types insert a call. A template is used with its first "|" removed, otherwise
     * name plus "()". selectionOffset is a non-positive distance back from the end of the inserted
     * text. The editor's first numeric slot carries selectionLength and its second
     * selectionOffset, and both are read back in those same slots through getOffset and getLength.
     */
    private static CompletionProposal createProposal(String name, String type, String signature, String template, String doc, StyledString details, CompletionEditor fn) {
        int selectionOffset = 0;
        int selectionLength = 0;

        StringBuilder buf = new StringBuilder();
        String normalizedType = normalizeType(type);
        if (ProposalTypes.functionTypes.contains(normalizedType)) {
            String safeSignature = StringUtils.trimToEmpty(signature);
            if (safeSignature.isEmpty()) {
                // An empty signature counts as "()", which leaves the cursor after the parentheses
                // below.
                safeSignature = "()";
            }
            if (template != null) {
                // '|' in a template marks the cursor position
                int i = template.indexOf("|");
                String plainText = template.replaceFirst("\\|", "");
                if (i >= 0) {
                    // Example: template "find(|)" gives i = 5 and plain text "find()" of length 6,
                    // so the offset is -1 and the cursor lands between the parentheses.
                    selectionOffset = i - plainText.length();
                }
                buf.append(plainText);
            } else {
                buf.append(name);
                buf.append("()");
                // A signature with parameters places the cursor one character back, inside the
                // parentheses; a signature ending in "()" leaves it after them.
                if (!safeSignature.endsWith("()")) {
                    selectionOffset = -1;
                }
            }
        } else {
            buf.append(name);
        }

        String insertedText = buf.toString();

        if (fn != null) {
            CompletionEdit overriddenCompletion = fn.process(name, normalizedType, signature, insertedText, selectionLength, selectionOffset);
            // A null from the editor keeps the default text and selection.
            if (overriddenCompletion != null) {
                insertedText = overriddenCompletion.getText();
                selectionLength = overriddenCompletion.getOffset();
                selectionOffset = overriddenCompletion.getLength();
            }
        }

        return new CompletionProposal(name, normalizedType, signature, doc, insertedText, details, selectionLength, selectionOffset);
    }

    private static CompletionProposal toProposal(CompletionItem item) {
        return toProposal(item, null);
    }

    /**
     * The item's label becomes the proposal details; operator info is attached only to operator
     * items whose info is non-empty.
     */
    private static CompletionProposal toProposal(CompletionItem item, CompletionEditor fn) {
        String name = item.getName();
        String type = item.getType();
        CompletionProposal result = createProposal(name, type, item.getSignature(), item.getTemplate(), item.getDocumentation(), item.getLabel(), fn);
        if (type.equals("operator") && (item.getOperatorInfo() != null) && !item.getOperatorInfo().isEmpty()) {
            result = result.withOperatorInfo(item.getOperatorInfo());
        }
        return result;
    }

    private static List<CompletionProposal> toProposals(List<CompletionItem> items) {
        return (List) items.stream().map(MongoCompletionProvider2::toProposal).collect(Collectors.toList());
    }

    private static List<CompletionProposal> toProposals(List<CompletionItem> items, CompletionEditor fn) {
        return (List) items.stream().map(item -> toProposal(item, fn)).collect(Collectors.toList());
    }

    /**
     * In code the name becomes a double-quoted, escaped literal; inside an unterminated literal it
     * is escaped and only the matching closing quote is added. Other scan states return the name
     * unchanged. Example: a"b in code becomes "a\"b".
     */
    private static String quoteForContext(String name, ScanState kind) {
        String quotedName = name;
        if (kind == ScanState.Code) {
            quotedName = "\"" + StringEscapeUtils.escapeEcmaScript(name) + "\"";
        } else if (kind == ScanState.UnterminatedSingleQuoteStringLiteral) {
            quotedName = StringEscapeUtils.escapeEcmaScript(name) + "'";
        } else if (kind == ScanState.UnterminatedDoubleQuoteStringLiteral) {
            quotedName = StringEscapeUtils.escapeEcmaScript(name) + "\"";
        }
        return quotedName;
    }

    private static CompletionEditor quoteEdit(ScanState kind) {
        // Quotes the text built so far, such as a template result, rather than the raw name.
        return (name, type, signature, completionText, offset, length) -> new CompletionEdit(quoteForContext(completionText, kind), offset, length);
    }

    private static CompletionEditor quoteUnlessIdentifier(ScanState kind) {
        return (name, type, signature, completionText, offset, length) -> {
            String replacement = !ScriptParseUtils.isIdentifier(completionText) ? quoteForContext(completionText, kind) : completionText;
            return new CompletionEdit(replacement, offset, length);
        };
    }

    /**
     * For map keys the parent chain is prepended as "path.". The value passed as offset is reduced
     * by the distance from the chain root to this node. Example: the root at 10 and the node at 14
     * reduce it by 4.
     */
    private static CompletionEditor prefixEdit(ParseNode component, boolean isMapType) {
        String itemsPrefix = "";
        if (isMapType) {
            ParseNode parent = component.getParent();
            if (parent != null) {
                itemsPrefix = (String) parent.getChain().stream().map(ParseNode::getName).collect(Collectors.joining(".")) + ".";
            }
        }
        String prefix = itemsPrefix;
        int nodeStart = component.getStartIndex();
        int fullNodeStart = component.getRoot().getStartIndex();
        return (name, type, signature, completionText, offset, length) -> new CompletionEdit(prefix + completionText, offset - (nodeStart - fullNodeStart), length);
    }

    /**
     * Only collection-name and collection-timeseries-name items are rewritten, and only when the
     * name starts with "_" or is not an identifier. Example: my-coll becomes
     * getCollection("my-coll"). A null return keeps the default text.
     */
    private static CompletionEditor collectionNameEdit() {
        return (name, type, signature, completionText, offset, length) -> {
            CompletionEdit newCompletion = null;
            if (("collection-name".equals(type) || "collection-timeseries-name".equals(type))
                    && (name.startsWith("_") || !ScriptParseUtils.isIdentifier(name))) {
                String replacement = "getCollection(" + quoteForContext(name, ScanState.Code) + ")";
                newCompletion = new CompletionEdit(replacement, offset, length);
            }
            return newCompletion;
        };
    }
    
    private void logCompletionFailure(String source, int offset, Exception exception) {
        // Dumps are written only when AppRuntime.isDefaultVersion() is true. The script and its
        // stack trace share a name of the current milliseconds plus the offset, with .js and
        // .trace endings. The trace is written only after the script file; IO errors are ignored,
        // so logging does not change the completion result.
        if (AppRuntime.isDefaultVersion()) {
            String suffix = Long.toString(System.currentTimeMillis()) + "-completion-exception-at-offset-" + offset;
            try {
                Path srcPath = AppDirectories.resolveHomeFile(suffix + ".js");
                if (srcPath != null) {
                    File source1 = srcPath.toFile();
                    FileUtils.writeStringToFile(source1, source, "UTF-8");
                    Logger.info("Logged code completion exception script to '" + source1.getAbsolutePath());
                    Path stackTracePath = AppDirectories.resolveHomeFile(suffix + ".trace");
                    if (stackTracePath != null) {
                        File trace = stackTracePath.toFile();
                        FileUtils.writeStringToFile(trace, ExceptionUtils.getStackTrace(exception), "UTF-8");
                        Logger.info("Logged code completion exception stack trace to '" + trace.getAbsolutePath());
                    }
                }
            } catch (IOException iOException) {
            }
        }
    }
}
