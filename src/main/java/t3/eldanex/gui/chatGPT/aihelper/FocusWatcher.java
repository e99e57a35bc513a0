/*
 * Subscribes the context to two global notifications: the active tab changing and a tab being
 * deregistered. start registers both listeners and close removes the same instances, so the two
 * calls must be made in pairs.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import t3.mcp.tabs.ActiveTabTracker;
import t3.mcp.tabs.TabContext;
import t3.mcp.tabs.TabContextRegistry;
import t3.utils.swt.SwtUtils;

/**
 * Makes the global AI helper's context follow the active tab, and drop an attached tab once it is closed, while
 * the helper is alive.
 */
final class FocusWatcher {
    private final PromptDataSource dataSource;
    private final BooleanSupplier alive;
    private final Consumer<Object> listener;
    private final Consumer<Object> closed;

    FocusWatcher(PromptDataSource dataSource, BooleanSupplier alive) {
        this.dataSource = dataSource;
        this.alive = alive;
        // Notifications may arrive on any thread, so each one is reposted to the UI thread. alive
        // is checked when the posted task runs, because the helper may have been disposed in
        // between. The payload is cast to TabContext here and to UUID below.
        this.listener = context -> SwtUtils.asyncExec(() -> {
            if (this.alive.getAsBoolean()) {
                this.dataSource.onActiveTab((TabContext) context);
            }
        });
        this.closed = tabId -> SwtUtils.asyncExec(() -> {
            if (this.alive.getAsBoolean()) {
                this.dataSource.onTabClosed((UUID) tabId);
            }
        });
    }

    void start() {
        ActiveTabTracker.getInstance().addListener(listener);
        TabContextRegistry.getInstance().addDeregisterListener(closed);
    }

    void close() {
        ActiveTabTracker.getInstance().removeListener(listener);
        TabContextRegistry.getInstance().removeDeregisterListener(closed);
    }
}
