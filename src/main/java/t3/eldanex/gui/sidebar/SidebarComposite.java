/*
 * Builds and runs the application's left sidebar: a narrow button strip beside a vertical splitter
 * whose first pane is the main area and whose second pane, sectionsContainer, holds the team and
 * operations sections. When the global AI helper flag is on, the main area is a stack of the main
 * section holder and the AI helper holder. Strip buttons are built from SidebarConfig suppliers by
 * createSidebarButton. While the sidebar is collapsed a button opens its control in a popup;
 * otherwise it toggles its section or runs its action. activateSection and hideSection switch
 * which section shows and whether the splitter maximizes the main area, and onResize rebalances
 * the splitter and records each visible section's weights. Most state changes end in redraw, which
 * also repaints the buttons and lays the sidebar out again.
 */
package t3.eldanex.gui.sidebar;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Sash;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AiHelperContainer;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.SettingsModel;
import app.eldanex.gui.WindowHelper;
import app.utils.FeatureFlag;
import app.utils.Platform;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import app.utils.gui.ThemeColors;
import t3.utils.operations.OperationsModel;
import t3.utils.operations.view.OperationsTree;
import t3.utils.operations.view.TreeViewFactory;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.queue.JobQueue;
import t3.utils.swt.SplitPanel;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

public class SidebarComposite extends Composite {

    private final SettingsModel settings;
    private Composite topContainer;
    private SplitPanel splitter;
    /**
     * Found among the splitter's children on the first resize and kept, so its MouseUp listener is
     * added only once.
     */
    private Sash sash;
    private Composite topPanel;
    private Composite headerPanel;
    /**
     * Assigned in createLeftPanel in both branches; the constructor restores its state only after
     * the whole widget tree exists.
     */
    AiHelperContainer aiHelperContainer = null;

    private Composite mainArea;
    /**
     * Stays null when the global AI helper flag is off, as do mainSectionHolder and
     * aiHelperHolder; readers of topControl check for that.
     */
    private StackLayout mainLayout;
    private Composite mainSectionHolder;
    private Composite aiHelperHolder;
    private Composite bottomPanel;

    private Composite sectionsContainer;

    private ResourcesPane teamSection;
    private OperationsPane operationsSection;
    private AiHelperPaneHolder aiHelperPanel;

    private SidebarItem serverButton;
    private SidebarItem operationsButton;
    private SidebarItem teamButton;
    private CollapseToggleBar collapseButton;
    private AppWindow appWindow;
    /**
     * True while the strip is shown without the splitter; setCollapsed stores the inverse of its
     * argument here.
     */
    private boolean collapsed;
    private boolean dirty;
    /**
     * Set only while onResize applies weights, so a resize caused by that change does not
     * recompute them again.
     */
    private boolean adjustingWeights = false;
    /** The section shown beside the collapsed sidebar, or null. */
    private CollapsedSectionPopup openPopup;

    /**
     * Order matters: the container and strip come first because the splitter and buttons are
     * placed in them, and sections are built only once sectionsContainer exists.
     */
    public SidebarComposite(Composite parent, AppWindow window) {
        super(parent, SWT.NONE);
        appWindow = window;
        settings = new SettingsModel(appWindow);

        setLayout(GridLayoutBuilder.create().margins(8, 2, 8, 5).build());
        setLayoutData(GridDataBuilder.createSpanned().span(4, 4).grab(true, true).build());
        {
            createContainer();
            {
                headerPanel = createStrip();
                {
                    // topPanel must exist before initSidebarButtons adds the server and AI helper
                    // buttons to it.
                    createTopPanel(headerPanel);
                    initSidebarButtons();
                    // Added last, so the collapse toggle sits below both button panels in the
                    // strip.
                    initCollapseButton(headerPanel);
                }
                headerPanel.setBackground(ThemeColors.getBackground());

                splitter = new SplitPanel(topContainer, SWT.NONE);
                splitter.setLayoutData(GridDataBuilder.create().grab(true, true).build());
                splitter.setOrientation(SWT.VERTICAL);
                {
                    // mainArea becomes the splitter's first child and sectionsContainer its
                    // second; hideSection maximizes the first, and activateSection splits space
                    // between both.
                    createLeftPanel(appWindow);

                    sectionsContainer = new Composite(splitter, SWT.NONE);
                    sectionsContainer.setLayout(GridLayoutBuilder.create().build());
                    sectionsContainer.setLayoutData(GridDataBuilder.create().grab(true, true).build());

                    topContainer.layout(true, true);
                }

                initSections();

                sectionsContainer.addListener(SWT.Resize, this::onResize);
            }

            aiHelperContainer.getState().restore();
            sectionsContainer.redraw();
            // With false, the team section is activated only when team sharing is enabled and the
            // stored setting asks for it.
            setSectionsVisible(false);
        }
    }

    public void refreshTeamSection() {
        teamSection.refresh();
    }

    /**
     * Creates each section and leaves it hidden, so the sidebar starts with the main area
     * maximized.
     */
    private void initSections() {
        if (teamButton != null) {
            recreateTeamSection();
            var show = AppSettings.getInstance().isEldeRex();
            // hideSection runs with the stored team flag read beforehand and written back
            // afterwards, so this initial hide leaves the stored preference as it was.
            hideSection(teamSection);
            AppSettings.getInstance().setEldeRex(show);
        }
        if (operationsButton != null) {
            // Building and then hiding the operations pane gives jobRunner and jobQueue a model to
            // report into before the list is ever shown.
            openOperations();
            hideOperations();
        }
        if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            aiHelperPanel = new AiHelperPaneHolder(this, appWindow, aiHelperHolder);
            aiHelperPanel.init();
        }
    }

    private void initSidebarButtons() {
        initServerButton();

        if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled())
            initAiHelperButton();

        // bottomPanel must be created here, after the top buttons and before the team and
        // operations buttons, which are placed in it.
        createBottomPanel(headerPanel);

        initTeamButton();
        initOperationsButton();
    }

    /**
     * The click handler needs the button it belongs to, so a one-element array holds it until the
     * constructor returns. On click the visible supplier gives the section, or null, and the
     * selected supplier gives the control to show; a null control makes the click do nothing.
     * While collapsed, the control opens in a CollapsedSectionPopup placed by the strip's bounds,
     * and the popup deactivates the button when it closes. Otherwise a section is toggled through
     * showSection, or, with no section, the configured action runs.
     */
    SidebarButton createSidebarButton(Composite parent, SidebarConfig config) {
        var buttons = new SidebarButton[1];
        buttons[0] = new SidebarButton(parent,
            config.getIcon(),
            config.getEnabledSupplier(), () -> {
            SidebarSection section = (SidebarSection) config.getVisibleSupplier().get();
            Composite control = (Composite) config.getSelectedSupplier().get();

            if (control == null) { return; }

            if (collapsed) {
                var popup = new CollapsedSectionPopup(AppWindow.getShell(),
                    control,
                    headerPanel.getBounds(),
                    ((GridLayout)(section != null ? topContainer.getLayout() : getLayout())).marginBottom,
                    () -> buttons[0].setActive(false));
                popup.open();
                // Kept so isPopupOpen and closePopup can reach the popup.
                openPopup = popup;
            }
            else {
                if (section != null) {
                    showSection(section);
                }
                else if (config.getAction() != null) {
                    config.getAction().run();
                }
            }
        }, config.getTooltip());

        return buttons[0];
    }

    /**
     * The server button has no section, so an expanded click runs showMainSection when the AI
     * helper flag is on and nothing otherwise, while a collapsed click pops up the tree panel's
     * control. With the flag on it is drawn active only while the main section is the stack's top
     * control.
     */
    private void initServerButton() {
        var button = SidebarConfig.builder()
            .setIcon(IconRegistry.get(IconKey.Server))
            .setEnabledSupplier(() -> {
                if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled())
                    return mainLayout != null && mainLayout.topControl == mainSectionHolder;
                else
                    return true;
            })
            .setSelectedSupplier(() -> (Composite)appWindow.getTreePanel().getControl())
            .setVisibleSupplier(() -> null)
            .setAction(FeatureFlag.AI_HELPER_GLOBAL.isEnabled() ? this::showMainSection : null)
            .build();
        serverButton = createSidebarButton(topPanel, button);
    }

    /**
     * Active while the AI helper holder is on top of the stack; its popup control is the helper
     * pane, which is null until the holder is built, making clicks do nothing.
     */
    private void initAiHelperButton() {
        var button = SidebarConfig.builder()
            .setIcon(IconRegistry.get(IconKey.AiHelper))
            .setEnabledSupplier(this::isAiHelperShown)
            .setSelectedSupplier(this::getAiHelperControl)
            .setVisibleSupplier(() -> null)
            .setAction(this::openAiHelper)
            .build();
        createSidebarButton(topPanel, button);
    }

    Composite getAiHelperControl() {
        return getControlOf(aiHelperPanel);
    }

    /**
     * Static so that a null holder yields null instead of a call on null.
     */
    static Composite getControlOf(AiHelperPaneHolder panel) {
        if (panel == null)
            return null;
        else
            return panel.getPane();
    }

    private void openAiHelper() {
        showAiHelperDocked();

        Telemetry.INSTANCE.logAiHelperGlobalOpened("sidebar");
    }

    /**
     * Always false when the AI helper flag is off, because mainLayout and aiHelperHolder then stay
     * null.
     */
    boolean isAiHelperShown() {
        return mainLayout != null && aiHelperHolder != null && mainLayout.topControl == aiHelperHolder;
    }

    /**
     * A no-op when the flag is off. Changing topControl takes effect only after mainArea.layout().
     */
    void showMainSection() {
        if (mainSectionHolder == null) {
            return;
        }

        mainLayout.topControl = mainSectionHolder;
        mainArea.layout();
        redraw();
    }

    void showAiHelperDocked() {
        if (aiHelperHolder == null) {
            return;
        }

        mainLayout.topControl = aiHelperHolder;
        mainArea.layout();

        if (aiHelperPanel != null) {
            var pane = aiHelperPanel.getPane();

            if (pane != null) {
                // Only logs whether the pane is running; nothing here changes its state.
                boolean isRunning = pane.isRunning();
                Logger.trace("AI Helper undocked window activation: {}", isRunning ? "SUCCESS" : "NOT_NEEDED");
            }
        }

        redraw();
    }

    /**
     * Drawn active while the team section is visible; collapsed clicks pop up the section's body.
     */
    private void initTeamButton() {
        var button = SidebarConfig.builder()
            .setIcon(IconRegistry.get(IconKey.OpenConnectionsTreeFolder))
            .setEnabledSupplier(() -> teamSection != null && teamSection.isVisible())
            .setSelectedSupplier(() -> teamSection.getBody())
            .setVisibleSupplier(() -> teamSection)
            .setTag("SIDEBAR_MY_RESOURCES_TAB")
            .build();
        teamButton = createSidebarButton(bottomPanel, button);
    }

    private void initOperationsButton() {
        var button = SidebarConfig.builder()
            .setIcon(IconRegistry.get(IconKey.Operations))
            .setEnabledSupplier(() -> operationsSection != null && operationsSection.isVisible())
            .setSelectedSupplier(() -> operationsSection.getBody())
            .setVisibleSupplier(() -> operationsSection)
            .build();
        operationsButton = createSidebarButton(bottomPanel, button);
    }

    /**
     * The paint listener passes collapsed into the border call, so the drawn border follows the
     * current state.
     */
    private void initCollapseButton(Composite parent) {
        collapseButton = new CollapseToggleBar(parent,
                IconRegistry.get(IconKey.PrevPage),
                "Collapse sidebar",
                () -> { if (collapsed) expand(); else collapse(); });
        collapseButton.addPaintListener(e -> {
            SwtUtils.drawBorder(e.gc, collapseButton, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, collapsed, false, true);
        });
    }

    /**
     * With the AI helper flag on, mainArea gets a StackLayout with the main section holder
     * starting on top and an empty helper holder below it. With the flag off, the helper container
     * sits directly in mainArea. In both cases the third margin value is 0 on macOS and 7
     * elsewhere.
     */
    private void createLeftPanel(AppWindow window) {
        mainArea = new Composite(splitter, SWT.NONE);
        mainArea.setLayoutData(GridDataBuilder.create().span(4, 4).grab(true, true).build());

        if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            mainLayout = new StackLayout();
            mainArea.setLayout(mainLayout);
            {
                mainSectionHolder = new Composite(mainArea, SWT.NONE);
                mainSectionHolder.setLayout(GridLayoutBuilder.create().margins(0, 0, Platform.isMac() ? 0 : 7, 0).build());
                {
                    aiHelperContainer = AiHelperContainer.create(mainSectionHolder, window);
                    aiHelperContainer.getControl().setLayoutData(GridDataBuilder.create().grab(true, true).build());
                }

                aiHelperHolder = new Composite(mainArea, SWT.NONE);
                aiHelperHolder.setLayout(GridLayoutBuilder.create().build());

                mainLayout.topControl = mainSectionHolder;
            }
        }
        else {
            mainArea.setLayout(GridLayoutBuilder.create().margins(0, 0, Platform.isMac() ? 0 : 7, 0).build());
            {
                aiHelperContainer = AiHelperContainer.create(mainArea, window);
                aiHelperContainer.getControl().setLayoutData(GridDataBuilder.create().grab(true, true).build());
            }
        }
        // Any resize of the helper container makes the window lay itself out again.
        aiHelperContainer.getNotifier().addListener(SWT.Resize, e -> window.updateLayout());
    }

    private void createBottomPanel(Composite parent) {
        bottomPanel = new Composite(parent, SWT.NONE);
        bottomPanel.setLayout(GridLayoutBuilder.create().marginSize(0, 0).build());
        bottomPanel.setLayoutData(GridDataBuilder.create().build());
        bottomPanel.addPaintListener(e -> {
            SwtUtils.drawBorder(e.gc, bottomPanel, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, false, false, true);
        });
    }


    /**
     * TopPanel receives this sidebar; its border is skipped while collapsed.
     */
    private void createTopPanel(Composite parent) {
        topPanel = new TopPanel(this, parent, SWT.NONE);
        topPanel.setLayout(GridLayoutBuilder.create().marginSize(0, 0).build());
        topPanel.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        topPanel.addPaintListener(e -> {
            if (!collapsed) {
                SwtUtils.drawBorder(e.gc, topPanel, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, false, false, true);
            }
        });
    }

    /**
     * The strip is 36 px wide on Linux and 28 elsewhere, with -1 leaving its height to the layout;
     * it receives isCollapsed so its border can follow the state.
     */
    private Composite createStrip() {
        var composite = new ThemedBorderComposite(topContainer, this::isCollapsed, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.create().marginSize(0, 0).margins(1, 0, 1, 1).build());
        composite.setLayoutData(GridDataBuilder.create().grab(false, true).size(Platform.isLinux() ? 36 : 28, -1).build());
        return composite;
    }

    private void createContainer() {
        topContainer = new Composite(this, SWT.NONE);
        // Two columns: the strip on the left, the splitter on the right.
        topContainer.setLayout(GridLayoutBuilder.create().spacing(1, 1).marginSize(0, 0).numColumns(2).build());
        topContainer.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        topContainer.addPaintListener(e -> {
            if (!collapsed) {
                SwtUtils.drawBorder(e.gc, topContainer, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), true, true, false, true);
            }
        });
    }

    /**
     * Always rebuilds the team pane first. With init true, a visible pane is hidden when team
     * sharing is off and activated when it is on. With init false, it is activated only if sharing
     * is on and the stored setting is true; otherwise nothing changes.
     */
    public void setSectionsVisible(boolean init) {
        var enabled = FeatureFlag.TEAM_SHARING.isEnabled();
        teamButton.setVisible(true);
        recreateTeamSection();
        if (!SwtUtils.isDisposed(teamSection)) {
            boolean isVisible = teamSection.getVisible();
            if (init) {
                if (isVisible && !enabled) {
                    hideSection(teamSection);
                } else if (enabled) {
                    activateSection(teamSection);
                }
            } else if (enabled && AppSettings.getInstance().isEldeRex()) {
                activateSection(teamSection);
            }
        }
    }

    public Composite getTopPanel() {
        return topPanel;
    }

    /** The panel holding the strip's first buttons; its first child draws no leading border. */
    public Composite getSidebarParent() {
        return topPanel;
    }

    /**
     * Returns silently while the window is busy or the splitter is disposed. Each call creates a
     * new OperationsPane at the end of sectionsContainer and puts the button back into the layout.
     */
    public void openOperations() {
        if (!appWindow.isIdle() || splitter.isDisposed())
            return;

        operationsButton.setVisible(true);
        ((GridData)operationsButton.getLayoutData()).exclude = false;

        operationsSection = new OperationsPane(sectionsContainer, SWT.NONE, appWindow);

        splitter.layout(true, true);
    }

    void moveOperationsToTab() {
        // move the operations section into an operations tab
        var opsParent = operationsSection.getBody().getParent();
        // When the body sits in a separate window host, that window is closed first.
        if (opsParent instanceof WindowHostComposite) {
            ((WindowHostComposite)opsParent).getWindow().close();
        }

        // Hidden and excluded, the button takes no room in the grid.
        operationsButton.setVisible(false);
        ((GridData) operationsButton.getLayoutData()).exclude = true;

        var container = appWindow.getTabFolder().getActiveContainer();
        var tab = appWindow.getTabFolder().addTab(container, false);
        tab.setShowClose(true);
        tab.setText("Operations");
        // The tab's tree view is built from the splitter's current weights.
        tab.setControl(TreeViewFactory.create(container, appWindow, getWeightsList(), false));
        container.setSelection(tab);
        tab.getContent().layout();

        WindowHelper.centerRelativeTo(appWindow, getShell());

        layout(true, true);
        appWindow.updateLayout();
    }

    public OperationsPane getOperationsSection() {
        return operationsSection;
    }

    /**
     * This and the other delegates below call the operations pane directly and throw
     * NullPointerException before openOperations has created it.
     */
    public OperationsModel getModel() {
        return operationsSection.getModel();
    }

    /** Runs background jobs in the operations list (none are listed before it exists). */
    private final JobRunner jobRunner = new JobRunner(() -> operationsSection == null ? null : operationsSection.getModel());
    /** Jobs that run one after the other, listed in the operations list. */
    private final JobQueue jobQueue = new JobQueue(() -> operationsSection == null ? null : operationsSection.getModel());

    public JobRunner getJobRunner() {
        return jobRunner;
    }

    public JobQueue getJobQueue() {
        return jobQueue;
    }

    public OperationsTree getTree() {
        return operationsSection.getTree();
    }

    public Optional getSelectedOperation() {
        return operationsSection.getSelectedOperation();
    }

    public Optional getLastOperation() {
        return operationsSection.getLastOperation();
    }

    public List getWeightsList() {
        // Boxes the splitter's int weights into a list, the form TreeViewFactory takes.
        return Arrays.stream(splitter.getWeights()).boxed().collect(Collectors.toList());
    }

    private void applyWeights(int[] weights) {
        // Every weight set from this class passes through SidebarWeights.validate first.
        splitter.setWeights(SidebarWeights.validate(weights));
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /** True while a section is shown in its popup beside the collapsed sidebar. */
    public boolean isPopupOpen() {
        return openPopup != null && openPopup.getShell() != null && !openPopup.getShell().isDisposed();
    }

    /**
     * True while the sections sit in the sidebar of the main window, false while one is shown in
     * its own popup shell beside the collapsed sidebar.
     */
    public boolean isDocked() {
        return !isPopupOpen();
    }

    /** Closes the section popup, if one is open. */
    public void closePopup() {
        if (isPopupOpen()) {
            openPopup.close();
        }
        openPopup = null;
    }

    public void toggleCollapsed() {
        if (collapsed) expand(); else collapse();
    }

    /**
     * setCollapsed's argument means "expanded", so passing false here ends with collapsed set to
     * true.
     */
    public void collapse() {
        setCollapsed(false);
    }

    public void expand() {
        setCollapsed(true);
    }

    /**
     * Example for collapse(), value false: the icon becomes NextPage, the tooltip reads "Expand
     * sidebar", and the splitter is hidden and excluded so the grid gives it no space. The sidebar
     * is laid out, collapsed becomes true, and the window collapses its panels.
     */
    private void setCollapsed(boolean value) {
        collapseButton.setImage(IconRegistry.get(value ? IconKey.PrevPage : IconKey.NextPage));
        collapseButton.setToolTipText(value ? "Collapse sidebar" : "Expand sidebar");
        splitter.setVisible(value);
        ((GridData)splitter.getLayoutData()).exclude = !splitter.getVisible();

        if (!value) {
            layout(true, true);
        }

        collapsed = !value;
        if (value) {
            appWindow.expandPanels();
        }
        else {
            appWindow.collapsePanels();
        }
        redraw();
        appWindow.updateLayout();
    }

    /**
     * Toggles: a visible section is hidden, and a hidden one is activated.
     */
    public void showSection(SidebarSection section) {
        if (section.isVisible()) {
            hideSection(section);
        }
        else {
            activateSection(section);
        }
    }

    public void hideOperations() {
        hideSection(operationsSection);
    }

    /**
     * Hides only the given section, found by equals among sectionsContainer's children. If no
     * other child remains visible, the whole container is hidden too.
     */
    void hideSection(SidebarSection section) {
        if (!appWindow.isIdle())
            return;

        if (SwtUtils.isDisposed(splitter))
            return;

        var hasVisibleSections = false;
        for (Control child : sectionsContainer.getChildren()) {
            if (child.equals(section)) {
                child.setVisible(false);
                ((GridData)child.getLayoutData()).exclude = true;
            }
            else {
                if (child.getVisible()) {
                    hasVisibleSections = true;
                }
            }
        }
        if (!hasVisibleSections) {
            sectionsContainer.setVisible(false);
        }

        operationsButton.setVisible(true);
        // Maximizing mainArea makes the splitter give it all the space while the sections are
        // hidden.
        splitter.setMaximizedControl(mainArea);
        splitter.layout(true, true);
        // Checked again after layout, before the redraw and the window update.
        if (SwtUtils.isDisposed(topContainer)) {
            return;
        }
        redraw();
        appWindow.updateLayout();
    }

    /**
     * Unlike hideSection, this also removes the button from the layout and leaves the splitter
     * untouched.
     */
    public void hideOperationsSection() {
        operationsButton.setVisible(false);
        ((GridData)operationsButton.getLayoutData()).exclude = true;

        operationsSection.setVisible(false);
        redraw();
    }

    public void showOperations() {
        showOperationsSection(false);
    }

    /** Shows the operations list (where a job just started is listed) and lays the sidebar out again. */
    public void refreshLayout() {
        if (SwtUtils.isDisposed(this)) {
            return;
        }
        showOperations();
        redraw();
    }

    /**
     * With reveal false, nothing happens while the operations pane is locked. With reveal true the
     * lock is ignored, and the tree is reparented into the pane's body before the section is
     * activated.
     */
    public void showOperationsSection(boolean reveal) {
        if (!appWindow.isIdle())
            return;

        if (SwtUtils.isDisposed(splitter))
            return;

        if (!shouldSkipOperations(reveal)) {
            if (reveal) {
                operationsSection.getTree().setParent(operationsSection.getBody());
            }

            operationsButton.setVisible(true);
            ((GridData) operationsButton.getLayoutData()).exclude = false;
            activateSection(operationsSection);
        }
    }

    private boolean shouldSkipOperations(boolean reveal) {
        return !reveal && isOperationsFocused();
    }

    /**
     * Shows only the given section and includes only it in the layout, clears the splitter's
     * maximized control, and applies the weights this section last recorded in onResize.
     */
    void activateSection(SidebarSection section) {
        if (!appWindow.isIdle())
            return;

        if (SwtUtils.isDisposed(splitter))
            return;

        sectionsContainer.setVisible(true);
        for (Control child : sectionsContainer.getChildren()) {
            boolean isVisible = child.equals(section);
            child.setVisible(isVisible);
            ((GridData) child.getLayoutData()).exclude = !isVisible;
        }

        splitter.setMaximizedControl(null);
        applyWeights(section.getWeights());
        splitter.layout(true, true);

        // Unlocks the operations pane, so a later showOperationsSection(false) is no longer
        // skipped.
        setSectionFocus(false);
        redraw();
        appWindow.updateLayout();
    }

    public SplitPanel getSplitter() {
        return splitter;
    }

    /**
     * The focus is stored as the operations pane's lock flag, which shouldSkipOperations reads.
     */
    public void setSectionFocus(boolean value) {
        operationsSection.setLocked(value);
    }

    public boolean isOperationsFocused() {
        return operationsSection.isLocked();
    }

    public boolean isOperationsHidden() {
        return !operationsSection.isVisible();
    }

    public AiHelperPane getUndockedPanel() {
        return aiHelperPanel != null ? aiHelperPanel.getPane() : null;
    }

    public AiHelperPaneHolder getAiHelperPanel() {
        return aiHelperPanel != null ? aiHelperPanel : null;
    }

    public AiHelperContainer getAiHelperContainer() {
        return aiHelperContainer;
    }

    /**
     * Disposes the previous pane before building a new one at the end of sectionsContainer's
     * children. Returns silently while the window is busy or the splitter is disposed.
     */
    public void recreateTeamSection() {
        if (!appWindow.isIdle() || splitter.isDisposed())
            return;

        if (teamSection != null && !teamSection.isDisposed()) {
            teamSection.dispose();
        }
        teamSection = new ResourcesPane(sectionsContainer, SWT.NONE, appWindow);
        splitter.layout(true, true);
    }

    @Override
    public void redraw() {
        // Besides repainting, this refreshes every button's background and relays out, so callers
        // only need redraw after a state change.
        super.redraw();

        refreshButtons();
        layout(true, true);
    }

    /**
     * Every child of topPanel and bottomPanel must be a SidebarItem, or the cast throws
     * ClassCastException.
     */
    private void refreshButtons() {
        Control[] buttons = topPanel.getChildren();
        for (Control button : buttons) {
            ((SidebarItem)button).updateBackground();
        }
        buttons = bottomPanel.getChildren();
        for (Control button : buttons) {
            ((SidebarItem)button).updateBackground();
        }
        collapseButton.updateBackground();
    }

    /**
     * Rebalances the splitter weights when {@link #sectionsContainer} is resized.
     *
     * @param ignored the event object
     */
    private void onResize(Event ignored) {
        // Does nothing until the main window exists and is ready.
        if (AppWindow.getInstance() != null && AppWindow.getInstance().isReady()) {
            if (adjustingWeights)
                return;

            if (sash == null) {
                for (Control child : splitter.getChildren()) {
                    if (child instanceof Sash) {
                        sash = (Sash)child;
                        // After the user drags the sash, the splitter is laid out again.
                        sash.addListener(SWT.MouseUp, e -> splitter.layout(true, true));
                        break;
                    }
                }
            }

            // The height reserved below the sections is the bottom panel, the collapse toggle, the
            // operations header and 15 scaled pixels.
            int collapseBarHeight = bottomPanel.getClientArea().height +
                collapseButton.getClientArea().height +
                operationsSection.getHeaderHeight() +
                SwtUtils.scale(15);
            int splitterHeight = splitter.getClientArea().height;

            // When toWeights returns nothing, the splitter keeps its weights.
            SidebarWeights.toWeights(sectionsContainer.getSize().y, collapseBarHeight, splitterHeight)
                .ifPresent(weights -> {
                    adjustingWeights = true;

                    try {
                        applyWeights(weights);
                    } finally {
                        adjustingWeights = false;
                    }
                });

            // Once layout settles, the splitter's actual weights are stored in each visible
            // section so that activateSection can reapply them later.
            SwtUtils.runAfterLayout(sectionsContainer, (Runnable) () -> {
                for (Control child : sectionsContainer.getChildren()) {
                    if (child instanceof SidebarSection) {
                        var section = (SidebarSection)child;

                        if (section.isVisible()) {
                            section.setWeights(splitter.getWeights());
                        }
                    }
                }
            });
        }
    }

    /**
     * Only read and written through this getter and setter; nothing in this class sets it.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public SettingsModel getSettings() {
        return settings;
    }

    /** The holder of the global AI helper pane; null until the sidebar built it. */
    public AiHelperPaneHolder getAiHelperPaneHolder() {
        return aiHelperPanel;
    }

    /** The global AI helper pane; null until it was created. */
    public AiHelperPane getPane() {
        return aiHelperPanel == null ? null : aiHelperPanel.getPane();
    }
}
