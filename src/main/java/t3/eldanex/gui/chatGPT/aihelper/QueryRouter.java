package t3.eldanex.gui.chatGPT.aihelper;

import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.AppWindow;
import app.utils.Clipboard2;
import t3.eldanex.gui.chatGPT.response.rendering.RendererFactory;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.mcp.tabs.TabContext;
import t3.mcp.tabs.TabContextRegistry;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.nodes.DocumentLocation;

/**
 * Puts an AI helper answer where it belongs ("Change Query"): a find query on an attached collection opens that
 * collection with the query and runs it; other answers (pipelines, scripts, or a query without a collection) are
 * copied to the clipboard with a note where to paste them.
 */
final class QueryRouter {
    private final Supplier<FilterTarget> routingContext;

    QueryRouter(Supplier<FilterTarget> routingContext) {
        this.routingContext = routingContext;
    }

    void route(String rawQueryText) {
        String code = extractCode(rawQueryText);
        ResultKind kind = kindOf(code);
        FilterTarget target = routingContext.get();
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
        Clipboard2.copyText(code);
        TabContext tab = target == null || target.tabId() == null ? null : findTab(target.tabId());
        String message = tab != null && !AiHelpSupport.supportsAiHelp(tab.kind()) || tab != null && mismatch(tab, kind)
                ? ResultMessages.buildMismatchMessage(tab, kind).replace("Open this result in a new tab instead?",
                        "The result was copied to the clipboard.")
                : "The " + label(kind) + " was copied to the clipboard; paste it into "
                        + (kind == ResultKind.FIND_QUERY ? "a collection tab's query." : kind == ResultKind.AGGREGATION
                                ? "an Aggregation tab." : "an IntelliShell tab.");
        MessageDialogs.showInfoMessage(Display.getDefault().getActiveShell(), "AI Helper", message);
    }

    /** The first code block of the answer, or the whole answer when it has none. */
    static String extractCode(String answer) {
        for (RendererFactory.Segment segment : RendererFactory.split(answer)) {
            if (segment.code()) {
                return segment.text().strip();
            }
        }
        return answer == null ? "" : answer.strip();
    }

    static ResultKind kindOf(String code) {
        if (code.startsWith("[")) {
            return ResultKind.AGGREGATION;
        }
        return code.startsWith("{") ? ResultKind.FIND_QUERY : ResultKind.SCRIPT;
    }

    private static boolean mismatch(TabContext tab, ResultKind kind) {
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
        for (Object o : TabContextRegistry.getInstance().getAllContexts()) {
            if (o instanceof TabContext context && id.equals(context.id())) {
                return context;
            }
        }
        return null;
    }
}
