/*
 * Collection tab built on DataTab that records where it was opened from. showDocument narrows the
 * query to one _id and reads it. showFeatureTour runs a guided tour once per installation. The
 * tour uses the inherited query panel, query builder item and result pane as step anchors, so it
 * must run after those exist. A shell resize listener stays attached for the tab's lifetime.
 */
package t3.eldanex.gui;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.eldanex.gui.overlay.CollectionTutorial;
import t3.utils.settings.AppSettings;
import t3.utils.settings.keys.PrefKey;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;

/**
 * The collection viewer: the tab that the window opens on a collection (from the connection tree,
 * a reference, the stored functions...), a results panel on one collection. On the first tab ever
 * opened it shows the collection tour.
 */
public class CollectionViewer extends DataTab {

    /**
     * Settings flag set to 1 once the tour has started; its presence blocks later tours.
     */
    private static final String TOUR_FLAG = "feature_tour_collection_tab";

    /** Where the tab was opened from (e.g. "connectionTree", "FollowReference"). */
    private final String source;

    protected CollectionViewer(TabContainer parent, AppWindow appWindow, Connection connection, ClosableTab item,
            String database, String collection, String source) {
        // Widgets and query state are built by DataTab from the same arguments.
        super(parent, appWindow, connection, item, database, collection);
        this.source = source;
    }

    /** Builds the tab into the item, which the caller adds to the folder. */
    public static CollectionViewer create(TabContainer parent, AppWindow appWindow, Connection connection,
            ClosableTab item, String database, String collection, String source) {
        // Opening is logged with its origin before the tab is built.
        Logger.debug("Collection tab on {}.{} opened from {}", database, collection, source);
        return new CollectionViewer(parent, appWindow, connection, item, database, collection, source);
    }

    public String getSource() {
        return source;
    }

    /** Shows only the document with the _id (a followed reference) and reads it. */
    public void showDocument(Object id) {
        // Replaces the query text with an _id equality filter as JSON, then reads only the
        // matching document.
        setQueryText(new Document("_id", id).toJson());
        readSingleDocument();
    }

    /** The collection tour, once: started on the first collection tab unless tours are turned off. */
    public void showFeatureTour() {
        // Returns early when the FeatureTour preference holds "A" or the flag already records a
        // shown tour.
        if ("A".equals(AppSettings.getInstance().getValue(PrefKey.FeatureTour))
                || AppSettings.getInstance().getFlags().getInt(TOUR_FLAG) == 1) {
            return;
        }
        // The flag is written first, so the tour appears at most once even if it is interrupted.
        AppSettings.getInstance().getFlags().setInt(TOUR_FLAG, 1);

        Shell shell = getShell();
        // initialize must run before getInstance so the tour is bound to this shell.
        CollectionTutorial.initialize(shell);
        CollectionTutorial tour = CollectionTutorial.getInstance();
        tour.showWelcomeStep();
        TutorialResizeListener resizeListener = new TutorialResizeListener(this);
        shell.addControlListener(resizeListener);
        // The shell outlives the tab, so the listener is removed on dispose. The check avoids
        // touching a shell already disposed.
        addDisposeListener(e -> {
            if (!shell.isDisposed()) {
                shell.removeControlListener(resizeListener);
            }
        });
        Composite queryPanel = queryTextBinder.getParent();
        // Steps 0 to 5 are registered in order, each with its show action and the control it
        // points at. The welcome and final steps have no anchor.
        tour.registerAction(0, tour::showWelcomeStep, null);
        tour.registerAction(1, () -> tour.showFilterStep(queryPanel), queryPanel);
        tour.registerAction(2, () -> tour.showQueryBuilderStep(queryBuilderItem.getParent()), queryBuilderItem.getParent());
        tour.registerAction(3, () -> tour.showRunToolbarStep(queryBuilderItem.getParent()), queryBuilderItem.getParent());
        tour.registerAction(4, () -> tour.showResultsStep(resultPane), resultPane);
        tour.registerAction(5, tour::showFinalStep, null);
    }
}
