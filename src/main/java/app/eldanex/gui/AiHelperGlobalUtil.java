/*
 * Gates the global AI helper pane on the AI_HELPER_GLOBAL feature flag and on a live shell and
 * non-null layout from the given AppWindow. Opening always defers to an async UI task that repeats
 * those checks. That task shows the pane if the layout has a holder, logs the open and posts the
 * request on the window's event bus. Toggling runs at once on a display thread and otherwise goes
 * to the shell's UI thread, logging only a closed-to-open change. The open-state query and
 * bookmark selection read the layout directly, without the shell check.
 */
package app.eldanex.gui;

import java.util.UUID;

import org.eclipse.swt.widgets.Display;

import t3.eldanex.gui.chatGPT.AiHelperRequest;
import t3.eldanex.gui.sidebar.AiHelperPane;
import t3.eldanex.gui.sidebar.AiHelperPaneHolder;
import app.utils.FeatureFlag;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

/**
 * Helpers for opening and toggling the global AI helper pane.
 */
final class AiHelperGlobalUtil {

    private AiHelperGlobalUtil() {
        // util
    }

    /**
     * Wraps the source in a request whose second argument is the fixed string "internal", so this
     * path passes the same flag and disposal checks as a caller-built request.
     */
    static void openAiHelper(AppWindow appWindow, String source) {
        openAiHelperRequest(appWindow, new AiHelperRequest(source, "internal"));
    }

    static void openAiHelperRequest(AppWindow appWindow, AiHelperRequest request) {
        if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            return;
        }
        if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayout() == null) {
            return;
        }
        SwtUtils.runAsync(() -> {
            // The shell can be disposed or the layout cleared between scheduling and running, so
            // the checks made before scheduling are repeated inside the task.
            if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayout() == null) {
                return;
            }
            AiHelperPaneHolder holder = appWindow.getLayout().getAiHelperPaneHolder();
            if (holder != null) {
                holder.showPane();
            }
            // The open is logged and the request posted even when the layout has no holder; only
            // showPane is skipped in that case.
            Telemetry.INSTANCE.logAiHelperGlobalOpened(request.getSource());
            appWindow.getEventBus().notifyListeners(request);
        });
    }

    static void toggleAiHelper(AppWindow appWindow, String source) {
        if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            return;
        }
        if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayout() == null) {
            return;
        }
        Runnable toggleOnUi = () -> toggleAiHelperNow(appWindow, source);
        // Display.getCurrent() is non-null only on a thread that owns an SWT display, so the
        // toggle runs synchronously there; any other thread hands it to the shell's UI thread.
        if (Display.getCurrent() != null) {
            toggleOnUi.run();
        } else {
            SwtUtils.runOnUiThread(AppWindow.getShell(), toggleOnUi);
        }
    }

    private static void toggleAiHelperNow(AppWindow appWindow, String source) {
        // Repeated because a handed-off toggle can run after the window was disposed.
        if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayout() == null) {
            return;
        }
        AiHelperPaneHolder holder = appWindow.getLayout().getAiHelperPaneHolder();
        if (holder == null) {
            return;
        }
        // Capturing the state first limits logging to a real open: wasOpen false and open after
        // toggling logs the source, while true to false logs nothing.
        boolean wasOpen = holder.isPaneOpen();
        holder.togglePane();
        if (!wasOpen && holder.isPaneOpen()) {
            Telemetry.INSTANCE.logAiHelperGlobalOpened(source);
        }
    }

    static boolean isAiHelperOpen(AppWindow appWindow) {
        // Reports false whenever the flag is off, even if a pane holder exists; no shell disposal
        // check is made here.
        if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled() || appWindow.getLayout() == null) {
            return false;
        }
        AiHelperPaneHolder holder = appWindow.getLayout().getAiHelperPaneHolder();
        return holder != null && holder.isPaneOpen();
    }

    /**
     * Has no feature flag or shell check and does nothing when the layout or its pane is null; it
     * reads getPane() rather than the pane holder.
     */
    static void selectBookmarkById(AppWindow appWindow, UUID bookmarkId) {
        if (appWindow.getLayout() == null) {
            return;
        }
        AiHelperPane pane = appWindow.getLayout().getPane();
        if (pane != null) {
            pane.showResource(bookmarkId);
        }
    }
}
