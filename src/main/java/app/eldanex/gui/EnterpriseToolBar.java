/*
 * Fills the enterprise global toolbar using GlobalToolBar's static helpers. It adds a connect
 * item, then three groups of feature buttons divided by separators. Each button is a ToolBarEntry
 * that pairs a tool id, a feature, an icon and the action run on click. The actions reach the
 * window through GlobalToolBar.appWindow and pass GLOBAL_TOOLBAR_ID as the source of what they
 * open. addItems only appends, so it belongs on an empty bar and must run after that static window
 * is set.
 */
package app.eldanex.gui;

import static app.utils.ToolId.AGGREGATE;
import static app.utils.ToolId.COLLECTION;
import static app.utils.ToolId.COMPARE;
import static app.utils.ToolId.DATAMASKING;
import static app.utils.ToolId.EXPORT;
import static app.utils.ToolId.INTELLISHELL;
import static app.utils.ToolId.SQL;

import org.eclipse.swt.widgets.ToolBar;

import app.utils.Feature;
import t3.task.feature.FeatureGate;
import t3.utils.gui.icons.IconKey;

/**
 * The global toolbar of the enterprise layout (flag ENTERPRISE_GLOBAL_TOOLBAR): connect, the query
 * tools, compare, masking and export, without the feedback and upsell entries.
 */
final class EnterpriseToolBar {

    private final ToolBar bar;

    EnterpriseToolBar(ToolBar bar) {
        this.bar = bar;
    }

    void addItems() {
        // Every lambda below captures this value, so a later change to the static field does not
        // reach these buttons.
        AppWindow appWindow = GlobalToolBar.appWindow;
        String source = GlobalToolBar.GLOBAL_TOOLBAR_ID;

        GlobalToolBar.addConnectItem(bar, GlobalToolBar.loadIcon(IconKey.GlobalToolBarConnect));
        GlobalToolBar.addSeparator(bar);

        GlobalToolBar.addFeatureButton(bar, new ToolBarEntry(COLLECTION, Feature.COLLECTION_TAB,
                IconKey.GlobalToolBarCollection, () -> appWindow.openTabByName(source)));
        GlobalToolBar.addFeatureButton(bar, new ToolBarEntry(INTELLISHELL, Feature.INTELLISHELL,
                IconKey.GlobalToolBarIntelliShell, () -> appWindow.openCodeInCurrentTab(source)));
        GlobalToolBar.addFeatureButton(bar, new ToolBarEntry(SQL, Feature.SQL_QUERY,
                IconKey.GlobalToolBarSQL, () -> appWindow.runInCurrentTab(source)));
        GlobalToolBar.addFeatureButton(bar, new ToolBarEntry(AGGREGATE, Feature.AGGREGATION_EDITOR,
                IconKey.GlobalToolBarAggregation, () -> appWindow.openNamedTab(source)));
        GlobalToolBar.addSeparator(bar);

        GlobalToolBar.addFeatureButton(bar, new ToolBarEntry(COMPARE, Feature.COMPARE_AND_SYNC,
                IconKey.GlobalToolBarDCS, () -> appWindow.getDataHub().openCompareAndSync()));
        GlobalToolBar.addFeatureButton(bar, new ToolBarEntry(DATAMASKING, Feature.DATA_MASKING,
                IconKey.GlobalToolBarDataMasking, () -> appWindow.openInCurrentTab(FeatureGate.DATA_MASKING)));
        GlobalToolBar.addSeparator(bar);

        // Export is the only entry added with no feature, and it acts through the tree panel.
        GlobalToolBar.addFeatureButton(bar, new ToolBarEntry(EXPORT, null,
                IconKey.GlobalToolBarExport, () -> appWindow.getTreePanel().export()));
    }
}
