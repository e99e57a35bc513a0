package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.services.SessionStateManager;

/**
 * Issue 4: the tabs of the last session open again at the next start (their saved descriptors),
 * and none when the session was cleared (session restore off).
 */
class SessionRestoreTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    /** A start: the launcher reads the last session before it builds the window. */
    private static StandInWindow start(Path state) {
        AppWindow.setInstance(null);
        SessionStateManager.initialize(state);
        return StandInWindow.open();
    }

    /** The kinds of the main window's tabs, in order. */
    private static List<String> tabs(StandInWindow w) {
        return Arrays.stream(w.window.getTabFolder().getTabs()).map(tab -> tab.getControl().getClass().getSimpleName()).toList();
    }

    private static List<String> titles(StandInWindow w) {
        return Arrays.stream(w.window.getTabFolder().getTabs()).map(CTabItem::getText).toList();
    }

    @Test
    void tabsOfTheLastSessionOpenAgain(@TempDir Path dir) {
        Path state = dir.resolve("state");
        try (StandInWindow w = start(state)) {
            MainWindowJobsTest.addedTabs(w, () -> UpdateCheckTest.menuItem(w, "Help", "Quickstart")
                    .notifyListeners(SWT.Selection, new Event()));
            SidebarTest.pressTool(w.window.getLayout().getOperationsSection(), "Pop out into full tab");
            try (com.mongodb.client.MongoClient client = com.mongodb.client.MongoClients.create(w.server.getUri())) {
                client.getDatabase("shop").getCollection("orders").insertOne(new org.bson.Document("a", 1));
            }
            w.selectCollection("shop", "orders");
            w.window.runInCurrentTab("test");
            w.pump();
            assertEquals(List.of("QuickstartPage", "TreeSectionBuilder", "SqlTab"), tabs(w));
            // the exit saves the session
            SessionStateManager.getInstance().save();
        }

        try (StandInWindow w = start(state)) {
            assertEquals(List.of("QuickstartPage", "TreeSectionBuilder", "SqlTab"), tabs(w));
            assertEquals(List.of("Quickstart", "Operations"), titles(w).subList(0, 2));
        }

        SessionStateManager.initialize(state);
        SessionStateManager.getInstance().clear();
        try (StandInWindow w = start(state)) {
            assertEquals(List.of(), tabs(w), "session restore off: a fresh window");
        }
    }
}
