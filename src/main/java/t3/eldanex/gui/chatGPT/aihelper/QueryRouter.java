/*
 * Routes an AI helper answer to where it can be used. route() extracts the code and classifies it
 * by its first character. It then tries, in turn, the tab the routing target names, a new data tab
 * for a find query on a collection-scoped target, a new tab the user confirms, and finally the
 * clipboard with a note. Both suppliers are read on every call, so routing always uses the targets
 * current at that moment.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import app.eldanex.gui.AppWindow;
import app.utils.Clipboard2;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.aggregation.AggregationTab;
import t3.eldanex.gui.chatGPT.response.rendering.RendererFactory;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.mcp.tabs.TabContext;
import t3.mcp.tabs.TabContextRegistry;
import t3.mcp.util.McpHelpers;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.nodes.DocumentLocation;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabContainer;
import utils.collectionview.CollectionViewTab;

/**
 * Puts an AI helper answer where it belongs ("Change Query"): into the current tab when it takes that kind of
 * result, else, when the user agrees, into a new tab of its kind on the collection of the routing target or of an
 * attached target; a find query on an attached collection opens that collection with the query and runs it; other
 * answers (no collection to go to) are copied to the clipboard with a note where to paste them.
 */
final class QueryRouter {
    private final Supplier<FilterTarget> routingContext;
    private final Supplier<List<FilterTarget>> attached;

    QueryRouter(Supplier<FilterTarget> routingContext, Supplier<List<FilterTarget>> attached) {
        this.routingContext = routingContext;
        this.attached = attached;
    }

    void route(String rawQueryText) {
        String code = extractCode(rawQueryText);
        ResultKind kind = kindOf(code);
        FilterTarget target = routingContext.get();
        // The target names its tab by id; both the registry lookup and the component lookup come
        // up empty once that tab is closed.
        TabContext current = target == null || target.tabId() == null ? null : findTab(target.tabId());
        DocumentTab currentTab = current == null ? null : TabContextRegistry.getInstance().findComponent(current.id());
        // A tab that takes this kind of result is filled in place and routing stops there; a tab
        // of another kind falls through to the steps below.
        if (currentTab != null && apply(currentTab, kind, code)) {
            return;
        }
        // Only a find query on a collection-scoped target with a connection id gets a new data tab
        // without asking; the connection id is parsed as a UUID.
        if (kind == ResultKind.FIND_QUERY && target != null && target.scope() == ContextScope.COLLECTION
                && target.connectionId() != null && AppWindow.getInstance() != null) {
            DataTab tab = AppWindow.getInstance().openDataTab(AppWindow.getInstance().getTabFolder().getActiveContainer(),
                    new DocumentLocation(UUID.fromString(target.connectionId()), target.database(), target.collection(), null),
                    "GLOBAL_AI_HELPER");
            if (tab != null) {
                tab.setQuery(code, "{}", "{}", 0, 0, false, null);
                return;
            }
        }
        // The routing target wins when it names a collection, else the first attached target that
        // does; with attached targets [no collection, orders] it picks orders.
        FilterTarget on = target != null && target.collection() != null ? target
                : attached.get().stream().filter(t -> t.collection() != null).findFirst().orElse(null);
        // A script opens in a new IntelliShell tab and needs no collection, so it is offered even
        // when on is null; declining the dialog drops the result without copying it.
        if (kind == ResultKind.SCRIPT || on != null) {
            if (MessageDialogs.confirm(AppWindow.getShell(), "AI Helper", ResultMessages.buildMismatchMessage(current, kind))) {
                openNewTab(on, kind, code);
            }
            return;
        }
        Clipboard2.copyText(code);
        // For a current tab that cannot take AI help or expects another kind, the mismatch text is
        // reused with its question swapped for the clipboard note; otherwise a generic note says
        // where to paste.
        String message = current != null && !AiHelpSupport.supportsAiHelp(current.kind()) || current != null && mismatch(current, kind)
                ? ResultMessages.buildMismatchMessage(current, kind).replace("Open this result in a new tab instead?",
                        "The result was copied to the clipboard.")
                : "The " + label(kind) + " was copied to the clipboard; paste it into "
                        + (kind == ResultKind.FIND_QUERY ? "a collection tab's query." : kind == ResultKind.AGGREGATION
                                ? "an Aggregation tab." : "an IntelliShell tab.");
        MessageDialogs.showInfoMessage(AppWindow.getShell(), "AI Helper", message);
    }

    /** Puts the code into the tab when the tab takes this kind of result. */
    private static boolean apply(DocumentTab tab, ResultKind kind, String code) {
        // A find query is set and run at once, while a pipeline or script is only placed in its
        // tab; any other pairing returns false so route() tries the next step.
        if (kind == ResultKind.FIND_QUERY && tab instanceof CollectionViewTab view) {
            view.setQueryText(code);
            view.runQuery(0, 0, true);
        } else if (kind == ResultKind.AGGREGATION && tab instanceof AggregationTab aggregation) {
            aggregation.setPipeline(code);
        } else if (kind == ResultKind.SCRIPT && tab instanceof IntelliShellTab shell) {
            shell.setScript(code);
        } else {
            return false;
        }
        return true;
    }

    /** Opens the code in a new tab of its kind: on the target's collection, a script in IntelliShell. */
    private static void openNewTab(FilterTarget on, ResultKind kind, String code) {
        AppWindow window = AppWindow.getInstance();
        TabContainer folder = window.getTabFolder().getActiveContainer();
        if (kind == ResultKind.SCRIPT) {
            window.openQueryTab(code);
        } else if (kind == ResultKind.AGGREGATION) {
            AggregationTab.open(window, folder, McpHelpers.findConnection(ConnectionManager.getInstance(), on.connectionId()),
                    on.database(), on.collection(), "GLOBAL_AI_HELPER").setPipeline(code);
        } else {
            // Going through apply sets and runs the query just as in an existing collection view;
            // if the new tab is not a CollectionViewTab, nothing is set.
            apply(window.openDataTab(folder, new DocumentLocation(UUID.fromString(on.connectionId()), on.database(),
                    on.collection(), null), "GLOBAL_AI_HELPER"), kind, code);
        }
    }

    /** The first code block of the answer, or the whole answer when it has none. */
    static String extractCode(String answer) {
        for (RendererFactory.Segment segment : RendererFactory.split(answer)) {
            if (segment.code()) {
                return segment.text().strip();
            }
        }
        // Reached when no segment is code; a null answer reaching here becomes the empty string,
        // which kindOf classifies as a script.
        return answer == null ? "" : answer.strip();
    }

    static ResultKind kindOf(String code) {
        // Only the first character counts: "[{...}]" is a pipeline, "{...}" a find query, and
        // anything else, such as db.c.find() or an empty string, is a script.
        if (code.startsWith("[")) {
            return ResultKind.AGGREGATION;
        }
        return code.startsWith("{") ? ResultKind.FIND_QUERY : ResultKind.SCRIPT;
    }

    private static boolean mismatch(TabContext tab, ResultKind kind) {
        // Collection viewers and views expect find queries and aggregation tabs expect pipelines;
        // any other tab kind never counts as a mismatch.
        return switch (tab.kind()) {
            case COLLECTION_VIEWER, VIEW -> kind != ResultKind.FIND_QUERY;
            case AGGREGATION -> kind != ResultKind.AGGREGATION;
            default -> false;
        };
    }

    private static String label(ResultKind kind) {
        return switch (kind) {
            case FIND_QUERY -> "find query";
            case AGGREGATION -> "aggregation pipeline";
            case SCRIPT -> "script";
        };
    }

    private static TabContext findTab(UUID id) {
        // Contexts come back untyped, so each is checked for TabContext before its id is compared;
        // null means no open tab has the id.
        for (Object o : TabContextRegistry.getInstance().getAllContexts()) {
            if (o instanceof TabContext context && id.equals(context.id())) {
                return context;
            }
        }
        return null;
    }
}
