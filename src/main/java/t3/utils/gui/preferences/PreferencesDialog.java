/*
 * A resizable preferences dialog with a searchable navigation tree of settings pages on the left
 * and the selected page's editor on the right. createDialogArea builds both panes and then the
 * tree viewer, whose selection listener swaps the page header and editor stack to the chosen node.
 * Typing three or more characters in the search field fills the matchedItems and matchedNodes sets
 * and switches between filtered tree, hidden tree or "nothing to show" panes. A change in license
 * state triggers onSettingsChanged, which detaches or restores the collection history and JDBC
 * drivers nodes and runs the registered refresh listeners. OK walks every node breadth-first to
 * validate, save and apply, then persists the application settings before closing.
 */
package t3.utils.gui.preferences;

import com.google.common.base.Strings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import t3.common.license.DisplayInfoProvider;
import t3.history.settings.CollectionHistory;
import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.Studio3TApp;
import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import app.utils.Platform;
import t3.utils.telemetry.Telemetry;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory;
import app.utils.gui.HintTextBox;
import app.utils.gui.ThemeColors;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.notify.NotificationCenter;
import t3.utils.gui.dialogs.notify.NotificationLevel;
import t3.utils.gui.dialogs.notify.NotificationMessage;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.gui.auth.prefs.AiHelperPage;
import t3.utils.gui.auth.prefs.AppearancePage;
import t3.utils.gui.auth.prefs.BehaviorPage;
import t3.utils.gui.auth.prefs.CollectionHistoryPage;
import t3.utils.gui.auth.prefs.ViewTarget;
import t3.utils.gui.settings.tree.InfoBanner;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.gui.settings.tree.SettingsNode;
import t3.utils.gui.settings.tree.SettingsTree;
import t3.utils.gui.settings.tree.SettingsTreeBuilder;
import t3.utils.gui.settings.tree.ThemedComposite;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;

public class PreferencesDialog extends TrayDialog implements PreferenceContainer {

    // -----------------------------------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------------------------------
    private static final int expandLevel = 2;

    // -----------------------------------------------------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------------------------------------------------
    private LicenseDialogFeature initialPage;

    // left panel
    private Composite contentArea;
    /**
     * Its topControl is either treePane or emptyPane; only that one is drawn.
     */
    private StackLayout contentStackLayout; // switches between tree pane and empty pane
    // tree pane
    private Composite treePane;
    private Composite emptyPane; // empty pane
    SettingsNode profileAndLicenseItem; // exceptional case - root not within tree
    private Label statusLabel;
    private Composite treeContainer;
    TreeViewer treeViewer;
    SettingsTree settingsModel;
    /**
     * Tree nodes found by settingsModel.search; seeded with the root nodes at start and again
     * whenever the search is cleared. Package-visible and cleared before each new search term.
     */
    Set matchedItems = new HashSet<>();
    /**
     * Holds BasePage objects, not SettingsNode, so removals and additions elsewhere go through
     * getPage().
     */
    Set matchedNodes = new HashSet<>(); // matching Page instances
    //  right panel
    private Composite detailsContainer;
    private StackLayout detailsStackLayout; // swaps between details pane and empty pane
    private Composite emptyDetailsPane;
    // details pane
    private Composite editorPane;
    PageHeader pageHeader;
    Composite editorArea;
    StackLayout editorStackLayout;
    InfoBanner infoBanner;

    /**
     * Theme colour with a light grey RGB fallback; shared by the search bar, tree pane, empty pane
     * and their labels.
     */
    private final Color alternateBackground = Theme.get("alternate-background", new RGB(227, 227, 227));

    /**
     * Detached when the license is active and kept here so addItemToCollection can put it back if
     * the license becomes inactive.
     */
    private SettingsNode collectionHistoryItem;
    private SettingsNode jdbcDriversItem; // sub-item; exception to parent-item based handling
    /**
     * License info captured when the dialog is created; onSettingsChanged compares its active
     * state with the current one to detect a change.
     */
    private DisplayInfoProvider appliedTheme = AppRuntime.getLicenseInfo();

    /**
     * Runnables registered through addRefreshListener by the settings tree builder; each one runs
     * after a license state change.
     */
    private List refreshListeners = new ArrayList<>();

    /**
     * Starts as null so the first change event is always processed; onSettingsChanged resets it to
     * null to force a re-run.
     */
    private String lastSearchText = null;

    private HintTextBox searchField;

    public PreferencesDialog(Shell parentShell,
                      LicenseDialogFeature initialPage) {
        super(parentShell);
        this.initialPage = initialPage;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Create
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected Control createDialogArea(Composite parent) {
        // Three columns: left pane, vertical separator, details pane.
        Composite container = (Composite) super.createDialogArea(parent);

        container.setLayout(GridLayoutBuilder.create()
                .numColumns(3)
                .equalWidth(false)
                .spacing(0, 0)
                .margins(0, 0)
                .build());
        container.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        // The left pane is built first so treeContainer exists for createTreeViewer.
        buildLeftPane(container);

        SwtUtils.createVerticalSeparator(container);

        // Must come before createTreeViewer, which uses pageHeader, editorArea and
        // editorStackLayout created here.
        buildDetailsPane(container);

        SwtUtils.setLayoutSpacing(container, new Point(3, 1));

        createTreeViewer();

        // Uses the shell bounds, which configureShell has already set to the initial size.
        centerOnParent();

        return container;
    }

    /**
     * Builds the fixed-width navigation column: the search bar on top and a stacked area that
     * switches between the tree pane and an empty-result pane.
     */
    private void buildLeftPane(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create()
                .spacing(0, 0)
                .margins(0, 0)
                .build());

        panel.setLayoutData(GridDataBuilder.create()
                .grab(false, true)
                .align(SWT.FILL, SWT.FILL)
                .hint(238, -1)
                .build());

        Composite searchContainer = new ThemedComposite(panel, SWT.NONE);
        searchContainer.setLayout(GridLayoutBuilder.create()
                .spacing(0, 0)
                .margins(15, 15)
                .build());

        searchContainer.setLayoutData(GridDataBuilder.create()
                .grab(true, false)
                .align(SWT.FILL, SWT.FILL)
                .build());

        searchContainer.setBackground(alternateBackground);
        buildSearchBar(searchContainer);

        contentArea = new Composite(panel, SWT.NONE);
        contentStackLayout = new StackLayout();
        contentArea.setLayout(contentStackLayout);
        contentArea.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .build());

        // Holds the optional status row and the tree container; both it and emptyPane are children
        // of contentArea's StackLayout.
        treePane = new ThemedComposite(contentArea, SWT.NONE);
        treePane.setLayout(GridLayoutBuilder.create()
                .spacing(0, 15)
                .build());

        treePane.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        treePane.setBackground(alternateBackground);
        createStatusRow();
        treeContainer = new ThemedComposite(treePane, SWT.NONE);
        treeContainer.setLayout(GridLayoutBuilder.create()
                .margins(15, 0)
                .build());

        treeContainer.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        treeContainer.setBackground(alternateBackground);

        // Shown in place of treePane when neither the tree nor the profile and license page match
        // the search.
        emptyPane = new ThemedComposite(contentArea, SWT.NONE);
        emptyPane.setLayout(GridLayoutBuilder.create()
                .margins(15, 200)
                .build());

        emptyPane.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        emptyPane.setBackground(alternateBackground);

        Label lbl = new Label(emptyPane, SWT.NONE);
        lbl.setText("Nothing to show");
        lbl.setLayoutData(GridDataBuilder.create()
                .align(SWT.CENTER, SWT.BEGINNING)
                .grab(true, true)
                .build());

        lbl.setBackground(alternateBackground);
        // start with tree visible
        contentStackLayout.topControl = treePane;

        // Lays out now so the initial stack state is sized before the dialog opens.
        panel.layout();
    }

    private void createStatusRow() {
        // With the ROBO flag on, neither infoBanner nor statusLabel is created, so they stay null;
        // every method that touches them checks the same flag first.
        if (!FeatureFlag.ROBO.isEnabled()) {
            createInfoBanner(treePane);
            statusLabel = SwtUtils.createStatusLabel(treePane);
        }
    }

    /**
     * Creates the {@code HintTextBox} search field above the tree.
     */
    private void buildSearchBar(Composite composite) {

        Composite searchBar = new ThemedComposite(composite, SWT.NONE);
        searchBar.setLayout(GridLayoutBuilder.create().build());

        searchBar.setLayoutData(GridDataBuilder.create()
                .grab(true, false)
                .build());

        searchBar.setBackground(alternateBackground);
        searchField = new HintTextBox(searchBar,
                "Search",
                SWT.BORDER
                        | SWT.SEARCH
                        | SWT.ICON_SEARCH);

        searchField.setLayoutData(GridDataBuilder.create()
                .grab(true, false)
                .align(SWT.FILL, SWT.CENTER)
                .build());
        searchField.setBackground(alternateBackground);

        //keep track of the last search term
        searchField.addChangeListener(() -> {

            // An absent optional text is treated as the empty string, so a cleared field takes the
            // reset branch below.
            String searchTerm = searchField.getOptionalText().isPresent() ?
                    searchField.getOptionalText().get() :
                    "";

            // don't search when the term has not changed (prevents similar searches)
            if (lastSearchText != null && lastSearchText.equals(searchTerm)) {
                return;
            }

            // could have a flag instead of doing all this stuff again in Search filter?

            lastSearchText = searchTerm;
            matchedItems.clear();
            matchedNodes.clear();
            // Terms shorter than three characters count as empty: "ab" restores the full tree
            // while "abc" runs the filter.
            boolean empty = Strings.isNullOrEmpty(searchTerm) || searchTerm.length() < 3;
            if (empty) {
                // Undoes what showNoMatchesPane may have done: the tree container is made visible
                // and brought back into the layout.
                treeContainer.setVisible(true);

                ((GridData) treeContainer.getLayoutData()).exclude = false;
                setInfoBannerVisible(true);
                setStatusLabelVisible(true);
                treePane.layout();
                // Both match-state refreshes run after the sets were cleared, so pages update
                // against an empty match set.
                refreshRootMatchState();
                refreshMatchState();
                // TODO: is this necessary?
                matchedItems.addAll(settingsModel.getRootNodes());
                contentStackLayout.topControl = treePane;
                contentArea.layout();
                detailsStackLayout.topControl = editorPane;
                detailsContainer.layout();
                // Results were expanded by showMatchingResults; collapsing returns the tree to its
                // unfiltered shape.
                treeViewer.collapseAll();

            } else {
                applySearchFilter(searchTerm);
            }
            // Re-runs the viewer filters against the updated match sets in either branch.
            treeViewer.refresh();
        });
    }

    /**
     * Computes whether the profile and license item matches, fills both match sets from the model
     * search and a page-level walk, then picks the result view.
     */
    private void applySearchFilter(String searchTerm) {

        boolean nameMatches = nameMatches(searchTerm);
        boolean rootMatches = rootMatches(searchTerm);

        matchedItems.addAll(settingsModel.search(searchTerm));
        markMatchingNodes(searchTerm);

        // Only when neither the model search nor any page matched does the no-match handling run,
        // and even then the profile and license match may keep the left pane shown.
        if (matchedItems.isEmpty() && matchedNodes.isEmpty()) {

            showNoMatchesPane(nameMatches, rootMatches);

        } else {

            showMatchingResults(nameMatches, rootMatches);
        }
    }

    /**
     * Top-level matches (profile name, license name) may also match descendant pages (children), perform exclusions here
     */
    private void showMatchingResults(boolean nameMatches, boolean rootMatches) {

        // The banner and status label belong to the profile and license item, so they are hidden
        // when only tree pages match.
        if (!nameMatches && !rootMatches) {

            setInfoBannerVisible(false);
            setStatusLabelVisible(false);
        }

        // keep tree visible but with filtered results
        treeContainer.setVisible(true);
        ((GridData) treeContainer.getLayoutData()).exclude = false;

        contentStackLayout.topControl = treePane;
        contentArea.layout();
        detailsStackLayout.topControl = editorPane;
        detailsContainer.layout();
        treePane.layout();
        // Sets the level for later input changes, then expandAll opens every node so all matches
        // are visible.
        treeViewer.setAutoExpandLevel(expandLevel);
        treeViewer.expandAll();
    }

    /**
     * Top-level matches (profile name, license name) may not matched search criteria but descendant pages (children) may, perform exclusions here
     */
    private void showNoMatchesPane(boolean nameMatches, boolean rootMatches) {

        // nothing in nav tree matches terms
        if (!nameMatches && !rootMatches) {

            // Both sides switch to their empty panes: "Nothing to show" on the left and the
            // select-an-element hint on the right.
            contentStackLayout.topControl = emptyPane;
            contentArea.layout();
            detailsStackLayout.topControl = emptyDetailsPane;
            detailsContainer.layout();

        } else {  // informational root nodes (status, profile, license) matches, keep visible but exclude matching tree items

            setInfoBannerVisible(true);
            setStatusLabelVisible(false);

            // Hiding alone would leave a blank gap; exclude also removes the container from the
            // GridLayout so the banner takes its place.
            treeContainer.setVisible(false);
            ((GridData) treeContainer.getLayoutData()).exclude = true;

            treePane.layout();
        }
    }

    /**
     * @return true if the profile and license page matches
     */
    private boolean rootMatches(String searchTerm) {

        if (!FeatureFlag.ROBO.isEnabled()) {
            // Delegates to the page's own matching; under the ROBO flag profileAndLicenseItem is
            // never created, so false is returned instead.
            return profileAndLicenseItem.getPage().matches(searchTerm);
        }
        return false;
    }

    /**
     * @return true if the profile and license item's name contains the search term
     */
    private boolean nameMatches(String searchTerm) {

        if (!FeatureFlag.ROBO.isEnabled()) {
            // Case-insensitive only on the item name side; the term is compared as typed.
            return profileAndLicenseItem.getName().toLowerCase().contains(searchTerm);
        }
        return false;
    }

    // ----------------------------------------------------------------
    // marker
    // ----------------------------------------------------------------
    private void markMatchingNodes(String searchTerm) {
        // Root pages are matched directly, then markMatchingDescendants walks each subtree.
        for (final SettingsNode root : settingsModel.getRootNodes()) {
            final BasePage page = root.getPage();
            if (page.matches(searchTerm)) {
                matchedNodes.add(page);
            }

            markMatchingDescendants(searchTerm, root);
        }
    }

    private void markMatchingDescendants(String searchTerm, SettingsNode root) {
        // pop takes from the head and addAll appends at the tail, so the walk is breadth-first,
        // level by level under this root; the other tree walks in this class use the same pattern.
        Deque stack = new ArrayDeque<>(root.getChildren());
        while (!stack.isEmpty()) {
            final SettingsNode child = (SettingsNode) stack.pop();
            final BasePage page = child.getPage();
            // make sure the page's control exists before matching
            page.getControl();
            if (page.matches(searchTerm)) {
                matchedNodes.add(page);
            }
            stack.addAll(child.getChildren());
        }
    }

    /**
     * Asks every page in the tree, roots and descendants, to update its match state, used after
     * the search is cleared.
     */
    private void refreshMatchState() {
        for (final SettingsNode root : settingsModel.getRootNodes()) {
            root.getPage().updateMatchState();
            Deque stack = new ArrayDeque<>(root.getChildren());
            while (!stack.isEmpty()) {
                final SettingsNode child = (SettingsNode) stack.pop();
                child.getPage().updateMatchState();
                stack.addAll(child.getChildren());
            }
        }
    }

    private void refreshRootMatchState() {
        if (!FeatureFlag.ROBO.isEnabled()) {
            profileAndLicenseItem.getPage().updateMatchState();
        }
    }

    private void setInfoBannerVisible(boolean visible) {
        if (FeatureFlag.ROBO.isEnabled()) {
            return;
        }
        // Only reached without the ROBO flag, when infoBanner exists.
        infoBanner.setVisible(visible);
    }

    private void setStatusLabelVisible(boolean visible) {
        if (FeatureFlag.ROBO.isEnabled()) {
            return;
        }
        statusLabel.setVisible(visible);
        ((GridData) statusLabel.getLayoutData()).exclude = !visible;
    }

    /**
     * The banner gets actions bound to this dialog and immediately shows the default info
     * provider's content.
     */
    private void createInfoBanner(Composite composite) {
        BannerActions bannerActions = new BannerActions(this);
        infoBanner = new InfoBanner(composite, bannerActions);
        infoBanner.show(InfoProviderRegistry.getDefault());
    }

    /**
     * Creates the single-column tree inside treeContainer, wires selection to the editor area,
     * then builds the model and selects the first page to show.
     */
    private void createTreeViewer() {
        Composite treeHost = new ThemedComposite(treeContainer, SWT.NONE);
        treeHost.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .build());

        TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
        // TreeColumnLayout sizes columns from ColumnWeightData, so the single column with weight
        // 100 fills the whole width.
        treeHost.setLayout(treeColumnLayout);

        Tree tree = (Tree) WidgetFactory.TREE.create(treeHost);
        tree.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .build());

        tree.setBackground(treeContainer.getBackground());

        treeViewer = new TreeViewer(tree);
        // Hash lookup makes the viewer find elements by equals and hashCode, so SettingsNode
        // identity must stay stable while shown.
        treeViewer.setUseHashlookup(true);
        treeViewer.getTree().addListener(SWT.EraseItem, event -> event.detail &= ~SWT.FOCUSED); // suppresses the focus rectangle
        treeViewer.getTree().setToolTipText("");
        // The tooltip text is blanked before the content provider is attached.
        treeViewer.setContentProvider(createContentProvider());

        TreeColumn col = new TreeColumn(tree, SWT.NONE);
        treeColumnLayout.setColumnData(col, new ColumnWeightData(100));

        new TreeViewerColumn(treeViewer, col).setLabelProvider(createLabelProvider());

        // An empty selection is ignored, so the editor keeps showing the last page; a node whose
        // page is null updates the header but leaves the editor stack unchanged.
        treeViewer.addSelectionChangedListener(event -> {
            final IStructuredSelection selection = event.getStructuredSelection();
            if (selection == null || selection.isEmpty()) {
                return;
            }
            if (!FeatureFlag.ROBO.isEnabled()) {
                // Switches the banner to the tree container colours once a tree node is chosen,
                // replacing the colours set by applyBannerColors.
                infoBanner.setColors(treeContainer.getBackground(), treeContainer.getForeground());
            }
            SettingsNode selected = (SettingsNode) selection.getFirstElement();
            pageHeader.setNode(selected);
            if (selected.getPage() != null) {
                editorStackLayout.topControl = selected.getPage().getControl();
            }
            editorArea.layout();
        });

        // The profile and license page is created before populateTree so it is the editor shown
        // when no initial page gets selected.
        if (!FeatureFlag.ROBO.isEnabled()) {
            createProfileAndLicensePage();
        }

        populateTree();
        // Runs after populateTree because it looks nodes up in settingsModel.
        selectInitialPage();

    }

    @NotNull
    private static ColumnLabelProvider createLabelProvider() {
        return new PreferenceLabelProvider();
    }

    @NotNull
    private static ITreeContentProvider createContentProvider() {
        return new PreferenceContentProvider();
    }

    private void populateTree() {
        // The builder gets the editor area as parent for page controls, a callback that selects a
        // given node in the viewer, and a way to register refresh listeners.
        settingsModel = SettingsTreeBuilder.build(editorArea,
                node -> treeViewer.setSelection(new StructuredSelection(node)),
                this::addRefreshListener);
        // All roots count as matched before any search, matching the state the empty-search branch
        // restores.
        matchedItems.addAll(settingsModel.getRootNodes());
        treeViewer.addFilter(new SearchFilter(this));
        treeViewer.setInput(settingsModel.getRootNodes().toArray(new SettingsNode[0]));

        // With an active license the collection history and JDBC drivers nodes are detached from
        // the tree; with the ROBO flag on, updateRobotItems detaches them plus the team sharing
        // and AI helper nodes.
        if (AppRuntime.getLicenseInfo().isActive()) {
            updateCollectionItems();
        }
        if (FeatureFlag.ROBO.isEnabled()) {
            updateRobotItems();
        }
        treeViewer.refresh();
        applyBannerColors();
    }

    private void applyBannerColors() {
        if (!FeatureFlag.ROBO.isEnabled()) {
            // On Windows with a dark theme the banner uses the system list selection colours;
            // otherwise the theme default colours.
            if (Platform.isWindows() && ThemeManager.current.isDark()) {
                infoBanner.setColors(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION),
                        Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
            } else {
                infoBanner.setColors(ThemeColors.defaultBackground(), ThemeColors.defaultForeground());
            }
        }
    }

    private void selectInitialPage() {

        // The ROBO flag always opens on APPEARANCE_AND_BEHAVIOR; otherwise the constructor's page
        // is used, and a null page or one not found in the model leaves the selection empty.
        final LicenseDialogFeature initialPage = FeatureFlag.ROBO.isEnabled() ? LicenseDialogFeature.APPEARANCE_AND_BEHAVIOR : this.initialPage;

        if (initialPage != null) {

            final SettingsNode rfs = settingsModel.find(initialPage);

            if (rfs != null) {

                treeViewer.setSelection(new StructuredSelection(rfs));
            }
        }
    }

    // ----------------------------------------------------------------
    // profile and license page
    // ----------------------------------------------------------------
    private void createProfileAndLicensePage() {
        // Create ViewTarget
        ViewTarget target = new ViewTarget(editorArea,
                message -> infoBanner.show(message),
                this::onSettingsChanged);

        // Create root page
        this.profileAndLicenseItem = new SettingsNode(LicenseDialogFeature.PROFILE_AND_LICENSE, target);

        // Page header
        pageHeader.setNode(profileAndLicenseItem);

        // Editor pane
        editorStackLayout.topControl = profileAndLicenseItem.getPage().getControl();
        // Lays out the editor area so the newly chosen top control is sized and shown.
        editorArea.layout();
    }

    /**
     * Rebuilds the profile and license page on Windows and re-runs the search, then, only if the
     * license active state differs from appliedTheme, refreshes affected pages and detaches or
     * restores the license-dependent tree nodes.
     */
    private void onSettingsChanged() {

        if (Platform.isWindows()) {
            resetRootPage();
            // Clearing this keeps the equality check in the search listener from skipping the
            // unchanged term when the text is set again below.
            lastSearchText = null;

            // Forces root to search results
            searchField.setText(searchField.getOptionalText().isPresent() ?
                    searchField.getOptionalText().get() :
                    "");
        }

        // Returns when both states are equal: active to active or inactive to inactive changes
        // nothing, while inactive to active continues.
        if ((appliedTheme.isActive() && AppRuntime.getLicenseInfo().isActive()) ||
                (!appliedTheme.isActive() && !AppRuntime.getLicenseInfo().isActive())) {

            return;
        }

        // Recording the new state makes a repeated call with no further change return early at the
        // check above.
        appliedTheme = AppRuntime.getLicenseInfo();

        final SettingsNode appearance = settingsModel.find(LicenseDialogFeature.APPEARANCE);
        ((AppearancePage) appearance.getPage()).refreshAppearance();

        final SettingsNode behavior = settingsModel.find(LicenseDialogFeature.BEHAVIOR);
        ((BehaviorPage) behavior.getPage()).refreshVisibility();

        final SettingsNode aiHelper = settingsModel.find(LicenseDialogFeature.AIHELPER);
        ((AiHelperPage) aiHelper.getPage()).refreshLayout();

        if (AppRuntime.getLicenseInfo().isActive()) {

            updateCollectionItems();

        } else {

            // A null item, such as one that was never detached, is ignored by addItemToCollection.
            addItemToCollection(settingsModel.getRootNodes(), collectionHistoryItem);

            addItemToCollection(settingsModel.find(LicenseDialogFeature.EXTERNAL_TOOLS).getChildren(), jdbcDriversItem);
        }

        // Runs after the tree nodes are updated so listeners see the new tree.
        for (Object refreshListener : refreshListeners) {
            ((Runnable) refreshListener).run();
        }

        // Makes the viewer pick up the detached or restored nodes.
        treeViewer.refresh();
    }

    /**
     * Recreates the profile and license page.
     */
    private void resetRootPage() {

        if (!FeatureFlag.ROBO.isEnabled()) {
            // The old control is disposed before createProfileAndLicensePage replaces
            // profileAndLicenseItem with a new node and page.
            profileAndLicenseItem.getPage().getControl().dispose();
            createProfileAndLicensePage();
        }
    }

    /**
     * Detaches the collection history node from the roots and the JDBC drivers node from
     * EXTERNAL_TOOLS' children, remembering each for a later restore.
     */
    private void updateCollectionItems() {

        collectionHistoryItem = removeItemFromCollection(settingsModel.getRootNodes(), LicenseDialogFeature.COLLECTION_HISTORY);
        jdbcDriversItem = removeItemFromCollection(settingsModel.find(LicenseDialogFeature.EXTERNAL_TOOLS).getChildren(), LicenseDialogFeature.JDBC_DRIVERS);
    }

    private void updateRobotItems() {

        updateCollectionItems();
        // The return values are not kept, so onSettingsChanged has no stored node to restore for
        // these two.
        removeItemFromCollection(settingsModel.getRootNodes(), LicenseDialogFeature.TEAM_SHARING);
        removeItemFromCollection(settingsModel.find(LicenseDialogFeature.EXTERNAL_TOOLS).getChildren(), LicenseDialogFeature.AIHELPER);
    }

    /**
     * Removes the node for a feature from the given list, from the model's index under its
     * lower-cased name and from both match sets; returns the node, or null with nothing changed
     * when the model has no such feature.
     */
    private SettingsNode removeItemFromCollection(Collection collection, LicenseDialogFeature feature) {

        final SettingsNode item = settingsModel.find(feature);
        if (item != null) {
            collection.remove(item);
            settingsModel.removeNode(item, item.getName().toLowerCase());
            matchedItems.remove(item);
            matchedNodes.remove(item.getPage());
        }
        return item;
    }

    /**
     * Inverse of removeItemFromCollection: adds the node to the list, indexes it under its
     * lower-cased name and marks it and its page as matched so the filter keeps it visible.
     */
    private void addItemToCollection(Collection collection, SettingsNode item) {

        if (item != null) {
            // Calls getControl only when isCreated reports the page as created, before the node is
            // put back.
            if (item.getPage().isCreated()) {
                item.getPage().getControl();
            }
            collection.add(item);
            settingsModel.addNode(item, item.getName().toLowerCase());
            matchedItems.add(item);
            matchedNodes.add(item.getPage());
        }
    }

    /**
     * Builds the right side as a StackLayout of an empty hint pane and the editor pane; the editor
     * pane stacks the page header, a status label and editorArea, whose own StackLayout shows one
     * page control at a time.
     */
    private void buildDetailsPane(Composite parent) {
        detailsContainer = new Composite(parent, SWT.NONE);
        detailsStackLayout = new StackLayout();
        detailsContainer.setLayout(detailsStackLayout);

        detailsContainer.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        emptyDetailsPane = new Composite(detailsContainer, SWT.NONE);

        emptyDetailsPane.setLayout(GridLayoutBuilder.create()
                .spacing(20, 20)
                .margins(0, 15)
                .build());

        emptyDetailsPane.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        Label lbl = new Label(emptyDetailsPane, SWT.NONE);
        lbl.setText("Select configuration element in the tree to edit its settings");
        lbl.setLayoutData(GridDataBuilder.create()
                .align(SWT.CENTER, SWT.CENTER)
                .grab(true, true)
                .build());

        // details pane
        editorPane = new Composite(detailsContainer, SWT.NONE);
        editorPane.setLayout(GridLayoutBuilder.create()
                .spacing(20, 10)
                .margins(0, 15)
                .build());

        editorPane.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        Composite headerContainer = new Composite(editorPane, SWT.NONE);

        headerContainer.setLayout(GridLayoutBuilder.create()
                .margins(30, 0)
                .extendedMargins(0, 0, 0, 5)
                .build());

        headerContainer.setLayoutData(GridDataBuilder.create()
                .grab(true, false)
                .align(SWT.FILL, SWT.FILL)
                .build());


        // Created here, but its node is first set by createProfileAndLicensePage or the tree
        // selection listener.
        pageHeader = new PageHeader(this, headerContainer);


        // The returned label is not stored; it sits between the header and the editor area.
        SwtUtils.createStatusLabel(editorPane);

        editorArea = new Composite(editorPane, SWT.NONE);

        editorStackLayout = new StackLayout();
        editorArea.setLayout(editorStackLayout);
        editorArea.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        // start with the editor pane visible
        detailsStackLayout.topControl = editorPane;
        detailsContainer.layout();
    }

    private void addRefreshListener(Runnable runnable) {
        this.refreshListeners.add(runnable);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Point getInitialSize() {
        // Logical size 970 by 700 on Linux and 900 by 700 elsewhere, scaled for the display.
        return new Point(
                SwtUtils.scaleWidth(Platform.isLinux() ? 970 : 900),
                SwtUtils.scaleHeight(700));
    }

// -----------------------------------------------------------------------------------------------------------------
// Actions
// -----------------------------------------------------------------------------------------------------------------

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Preferences");
        shell.setSize(getInitialSize());
        // Setting the minimum to the initial size means the dialog can grow but never shrink below
        // its opening size.
        shell.setMinimumSize(getInitialSize());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;

        parent.setLayoutData(GridDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .build());
        // Set left and right columns of the preference dialog button bar
        GridLayout parentLayout = (GridLayout) parent.getLayout();
        parentLayout.numColumns = 2;

        Composite leftButtonBar = new Composite(parent, SWT.NONE);
        // Starts at zero columns because Dialog.createButton adds one column to the parent's
        // GridLayout for each button it creates.
        leftButtonBar.setLayout(GridLayoutBuilder.create()
                .numColumns(0)
                .spacing(5, 0)
                .build());

        leftButtonBar.setLayoutData(GridDataBuilder.create()
                .grab(true, false)
                .build());

        // Created with the YES_ID and then hidden; its behaviour comes from ResetAllListener.
        Button resetAllBtn = createButton(leftButtonBar, IDialogConstants.YES_ID, "Reset all to default", false);
        resetAllBtn.setText("Reset all to default");
        resetAllBtn.addSelectionListener(new ResetAllListener(this));
        resetAllBtn.setVisible(false);

        Composite rightButtonBar = new Composite(parent, SWT.NONE);
        rightButtonBar.setLayout(GridLayoutBuilder.create()
                .numColumns(0)
                .spacing(5, 0)
                .build());

        rightButtonBar.setLayoutData(GridDataBuilder.create()
                .build());

        // OK is the default button, so Enter triggers okPressed.
        createButton(rightButtonBar, IDialogConstants.OK_ID, "OK", true);
        createButton(rightButtonBar, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    // ----------------------------------------------------------------
    // validation
    // ----------------------------------------------------------------
    private void showValidationError(SettingsNode root, ValidationError error) {
        // Selecting the failing node first shows its page behind the error dialog; any fixAction
        // runs after the user dismisses the message.
        treeViewer.setSelection(new StructuredSelection(root));

        MessageDialogs.showErrorMessage(getShell(), error.title, error.description);

        if (error.fixAction != null) {
            error.fixAction.run();
        }
    }

    // ----------------------------------------------------------------
    // apply
    // ----------------------------------------------------------------
    @Override
    protected void okPressed() {
        // Order matters: validate, save values, apply, persist the application settings, update
        // collection history, then post a restart notice and close.
        try {
            ValidationError validationError = validateAll();
            // validateAll has already shown the error, so the dialog stays open without saving.
            if (validationError != null) return;

            saveValues();

            applyChanges();

            AppSettings.getInstance().save();

            // Null when the collection history node is not in the model, in which case the global
            // setting is left alone.
            SettingsNode root = settingsModel.find(LicenseDialogFeature.COLLECTION_HISTORY);
            if (root != null) {
                CollectionHistoryPage ch = (CollectionHistoryPage) root.getPage();
                // isChoice(false) disables collection history, isChoice(true) logs telemetry and
                // enables it, and neither leaves it unchanged.
                if (ch.isChoice(false)) {
                    CollectionHistory.disable();
                } else if (ch.isChoice(true)) {
                    Telemetry.INSTANCE.logCollectionHistoryEnabledViaPrefTabGlobally();
                    CollectionHistory.enable();
                }
            }

            // Checked after apply and save, so it reflects whatever each page reports at that
            // point.
            if (hasChanges()) {
                NotificationCenter.INSTANCE.post(new NotificationMessage(NotificationLevel.INFO, "Restart required", "One or more preferences that require an application restart have been changed.", "Restart now", Studio3TApp::restartApplication));
            }
            super.okPressed();
        } catch (Exception ex) {
            Logger.error(ex);
            MessageDialogs.showThrowableDialog(getShell(), "Error", ex);
        }
    }

    private boolean hasChanges() {
        // Breadth-first over all nodes; returns true at the first page reporting changes.
        final Deque stack = new ArrayDeque<>(settingsModel.getRootNodes());
        while (!stack.isEmpty()) {
            final SettingsNode root = (SettingsNode) stack.pop();
            if (root.getPage().hasChanges()) {
                return true;
            }
            stack.addAll(root.getChildren());
        }
        return false;
    }

    /**
     * Calls apply on every page in breadth-first order.
     */
    private void applyChanges() {
        final Deque stack = new ArrayDeque<>(settingsModel.getRootNodes());
        while (!stack.isEmpty()) {
            final SettingsNode root = (SettingsNode) stack.pop();
            root.getPage().apply();
            stack.addAll(root.getChildren());
        }
    }

    // ----------------------------------------------------------------
    // validation helpers
    // ----------------------------------------------------------------
    private ValidationError validateAll() {
        // Stops at the first page, in breadth-first order, whose validate returns an error, and
        // returns that error after showing it.
        final Deque stack = new ArrayDeque<>(settingsModel.getRootNodes());
        while (!stack.isEmpty()) {
            final SettingsNode root = (SettingsNode) stack.pop();
            ValidationError error = root.getPage().validate();
            if (error != null) {
                showValidationError(root, error);
                return error;
            }
            stack.addAll(root.getChildren());
        }
        return null;
    }

    private void saveValues() {
        final Deque stack = new ArrayDeque<>(settingsModel.getRootNodes());
        while (!stack.isEmpty()) {
            final SettingsNode node = (SettingsNode) stack.pop();
            node.getPage().saveValues();
            stack.addAll(node.getChildren());
        }
    }

    // ----------------------------------------------------------------
    // geometry
    // ----------------------------------------------------------------
    private void centerOnParent() {
        // Example: parent at x=100 with width 1200 and dialog width 900 gives x = (1200 - 900) / 2
        // + 100 = 250; y is computed the same way.
        Rectangle parentBounds = AppWindow.getShell().getBounds();
        Rectangle shellBounds = getShell().getBounds();
        int x = (parentBounds.width - shellBounds.width) / 2 + parentBounds.x;
        int y = (parentBounds.height - shellBounds.height) / 2 + parentBounds.y;
        getShell().setLocation(new Point(x, y));
    }

}
