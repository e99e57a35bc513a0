/*
 * Opens Help > Quickstart and checks three things: that it adds exactly one tab titled Quickstart,
 * that the tab's Browser loads a page with a page-title element, and that the page's own script
 * fills that element through jQuery.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 26, job 6: Help > Quickstart opens the quickstart tab with its page (issue 38: on the real jQuery). */
class QuickstartTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void helpQuickstartOpensTheQuickstartTab() {
        try (StandInWindow w = StandInWindow.open()) {
            MenuItem quickstart = UpdateCheckTest.menuItem(w, "Help", "Quickstart");
            List<String> added = MainWindowJobsTest.addedTabs(w,
                    () -> quickstart.notifyListeners(SWT.Selection, new Event()));
            assertEquals(List.of("Quickstart"), added);
            // The first Browser found in the shell is taken as the quickstart page.
            Browser page = StandInWindow.find(w.shell, Browser.class, b -> true);
            assertTrue(w.waitFor(() -> page.getText().contains("page-title"), 10_000), "the page is loaded: " + page.getText());
            // evaluate returns a Boolean for a JavaScript boolean, and Boolean.TRUE.equals treats
            // null or any other result as not ready yet; both checks poll for up to 10 seconds.
            assertTrue(w.waitFor(() -> Boolean.TRUE.equals(page.evaluate("return typeof jQuery == 'function'"
                    + " && $('#page-title').text().startsWith('Welcome to')")), 10_000), "the program fills it through jQuery");
        }
    }
}
