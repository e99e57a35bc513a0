/*
 * Shows an error dialog for a wrapped exception and presses its "Ask AI Helper" button. It then
 * checks that the main window's AI request listener got exactly one request, carrying the dialog
 * title, the message and the innermost cause. The listener is added before the dialog opens, and
 * the test waits for the request because it may arrive only after the dialog has closed.
 */
package t3.utils.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.eldanex.gui.chatGPT.AiHelperRequest;

/** Issue 26, job 8: an error dialog's "Ask AI Helper" hands the error to the main window's AI helper. */
class ErrorDialogAiTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void askAiHelperSendsTheErrorToTheAiHelper() {
        try (StandInWindow w = StandInWindow.open()) {
            List<AiHelperRequest> requests = new ArrayList<>();
            w.window.addAiRequestListener(requests::add);
            // The SecurityException is nested inside the outer exception, so the prompt must name
            // the innermost cause and not the outer "wrapped" one.
            Exception cause = new IllegalStateException("wrapped", new SecurityException("not authorized on shop"));
            List<String> seen = w.withDialogs(
                    () -> MessageDialogs.showErrorWithThrowable(w.shell, "Drop failed", "The collection was not dropped.", cause),
                    dialog -> StandInWindow.press(dialog, "Ask AI Helper"));
            // Waits at most 5000 ms; if nothing arrives, the size assertion below fails and shows
            // the list.
            w.waitFor(() -> !requests.isEmpty(), 5000);

            assertTrue(seen.size() == 1 && seen.get(0).startsWith("Drop failed"), "shown: " + seen);
            assertEquals(1, requests.size(), "requests: " + requests);
            assertEquals("error_dialog", requests.get(0).getSource());
            String prompt = requests.get(0).getText();
            assertTrue(prompt.contains("Dialog: Drop failed") && prompt.contains("The collection was not dropped.")
                    && prompt.contains("Root cause: java.lang.SecurityException: not authorized on shop"), prompt);
        }
    }
}
