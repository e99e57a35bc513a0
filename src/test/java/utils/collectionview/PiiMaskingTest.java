/*
 * Turns the viewer masking feature flag on through a system property before the window opens. The
 * test inserts a document into a collection of the window's connection and opens it in a
 * collection tab. It checks that the viewer shows the e-mail field masked and the other fields
 * unchanged. The scanner's masking switch is set inside the test, and stop turns both the switch
 * and the flag off, so later tests in the same JVM start unmasked.
 */
package utils.collectionview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.pii.LoaderState;
import app.pii.ScanServices;
import app.utils.FeatureFlag;
import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.nodes.DocumentLocation;

/**
 * The PII scanner as the launcher starts it (ScanServices.setMaskingEnabled with the viewer masking flag): with the
 * flag on, the collection tab's viewer shows a document with its e-mail address hidden, the other fields as they are.
 */
class PiiMaskingTest {

    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        StandInWindow.useTempHome();
        // The property is set before FeatureFlag.init, which the teardown order shows is where the
        // flags are read from it.
        System.setProperty("3t.featureFlags", "vpm=true");
        FeatureFlag.init();
        w = StandInWindow.open();
    }

    @AfterAll
    static void stop() {
        ScanServices.setMaskingEnabled(() -> false);
        // The flag is re-initialised as off before the property is cleared, so it does not stay
        // on.
        System.setProperty("3t.featureFlags", "vpm=false");
        FeatureFlag.init();
        System.clearProperty("3t.featureFlags");
        w.close();
    }

    @Test
    void emailIsHiddenInTheViewerWhenMaskingIsOn() {
        // as the launcher does after the main window is up
        ScanServices.setMaskingEnabled(() -> FeatureFlag.VIEWER_PII_MASKING.isEnabled());
        w.connection.getDatabase("crm").getCollection("contacts")
                .insertOne(new Document("name", "Ann").append("email", "ann@example.com").append("age", 41));

        CollectionViewTab tab = w.window.openTab(new DocumentLocation(w.connection, "crm", "contacts", null), "test");
        // waitFor returns whether the condition held within 15 seconds; the tab loads its
        // documents asynchronously.
        assertTrue(w.waitFor(() -> tab.docsView.getDocuments() != null && tab.docsView.getDocuments().size() == 1,
                15_000), "no document shown");
        // The scanner must have reached READY by the time the document is shown, or masking could
        // not have been applied.
        assertTrue(ScanServices.getDefault().getState() == LoaderState.READY, String.valueOf(ScanServices.getDefault().getState()));
        // The first shown field is cast to DocumentField and converted back to a BSON Document, to
        // read the values as the viewer holds them.
        Document shown = CommandBuilder.toDocument((DocumentField) tab.docsView.getDocuments().getField(0));
        assertEquals("[EMAIL hidden]", shown.get("email"));
        assertEquals("Ann", shown.get("name"));
        assertEquals(41, shown.get("age"));
    }
}
