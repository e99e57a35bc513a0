/*
 * Builds a preferences page that picks Access Manager or License Manager authentication, edits the
 * Access Manager endpoint and, when a feature flag is on, toggles remote tools and shows their URL
 * list. The constructor snapshots the current state from AccessManager and AccessSettings, and
 * createContents builds the sections from those fields in a fixed order. Listener objects for the
 * Access Manager radio and the Add and Remove items are given this page. applyChanges saves the
 * tools settings, then reconfigures authentication only when the chosen manager or endpoint
 * differs from what AccessManager reports, logging out and restarting the main window. validate
 * rejects a blank endpoint while Access Manager is selected.
 */
package t3.utils.gui.auth.prefs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.access.AccessManager;
import t3.access.settings.AccessSettings;
import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.Studio3TLauncher;
import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import app.utils.docsview.DocsTableViewer;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.dialogs.prefs.InfoLabelSection;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactories;

public class AuthManagerPage extends BasePage {

    //Whether the Access Manager is currently enabled
    private boolean accessManagerEnabled = false;
    /**
     * True when AccessManager reports it is configured; the endpoint field then stays disabled,
     * Access Manager is forced on, the License Manager radio is disabled and a notice is shown.
     */
    private boolean endpointManagedByPolicy = false;
    /**
     * Replaced in the constructor only by a non-null server URL, so the endpoint field's setText
     * never receives null.
     */
    private String endpoint = "";

    /**
     * Package-visible; its selection is what applyChanges, validate and setLensToolsEnabled read
     * as the chosen manager.
     */
    Button accessManagerButton;
    private Button licenseManagerButton;
    private Text endpointText;
    /**
     * Snapshot of the stored tools flag, used for the checkbox's first state and for the URL
     * controls' first enablement.
     */
    private boolean lensToolsEnabled = false;
    private Button lensToolsButton;

    /**
     * Raw set that is the URL table's input and is written back to AccessSettings on apply; the
     * constructor swaps this empty set for the one AccessSettings returns.
     */
    Set lensToolUrls = new HashSet();
    Text urlText;
    private ToolBar urlToolBar;

    // Tool bar items
    private ToolItem addUrlItem;
    /**
     * Starts disabled and is enabled only while the URL table has at least one selected row.
     */
    private ToolItem removeUrlItem;

    /**
     * Stays null when the tools feature flag is off, so setUrlControlsEnabled null-checks it
     * before reaching its Table.
     */
    DocsTableViewer urlTable;

    public AuthManagerPage(Composite parent) {
        super(parent);

        // Read once; the widgets are built from these fields, while isSameAsCurrent later asks
        // AccessManager again for live values.
        endpointManagedByPolicy = AccessManager.getInstance().isConfigured();
        accessManagerEnabled = AccessManager.getInstance().isAccessEnabled();

        String currentAccessManagerUrl = AccessManager.getInstance().getServerUrl();
        if (currentAccessManagerUrl != null)
            endpoint = currentAccessManagerUrl;

        lensToolUrls = AccessSettings.getSettings().getLensToolUrls();
        lensToolsEnabled = AccessSettings.getSettings().isLensToolsEnabled();
    }

    @Override
    protected void createContents(Composite parent) {
        contentComposite = new Composite(parent, SWT.NONE);
        contentComposite.setLayout(GridLayoutBuilder.builder().spacing(25, 0).margins(0, 0, 0, 10).cellSpacing(-1, 10).build());
        contentComposite.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        // Sections are laid out in creation order, so the policy notice appears between the
        // endpoint field and the tools section; the manager radios must exist before
        // setLensToolsEnabled can read accessManagerButton.
        createManagerSelection(contentComposite);
        createEndpointSection(contentComposite);
        addPolicyNoticeIfLocked(contentComposite);
        createLensToolsSection(contentComposite);

        // Recursive relayout so all nested sections added above get sized.
        contentComposite.layout(true, true);
    }

    private void createLensToolsSection(Composite contentComposite) {
        // With the flag off no tools widgets are created, leaving lensToolsButton, urlText,
        // urlToolBar and urlTable null for the later guarded calls.
        if (!FeatureFlag.TOOLS_INTEGRATION.isEnabled())
            return;

        SwtUtils.addSpacer(contentComposite);
        Composite toolsComposite = new Composite(contentComposite, SWT.NONE);
        toolsComposite.setLayout(GridLayoutBuilder.builder().spacing(5, 5).build());
        toolsComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).span(2, 1).build());

        // The code right after uses lensToolsButton, so it relies on register running this
        // supplier at once and keeping the returned label/control pair.
        register(() -> {
            lensToolsButton = new Button(toolsComposite, SWT.CHECK);
            String label = "Enable Nimbus Insight Tools";
            lensToolsButton.setText(label);
            return new Pair(label, lensToolsButton);
        });

        // Checking or unchecking the box enables or disables the URL field, toolbar and table
        // together.
        lensToolsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            setUrlControlsEnabled(lensToolsButton.getSelection());
        }));

        // setSelection does not fire the selection listener, hence the explicit
        // setUrlControlsEnabled call at the end of this method.
        lensToolsButton.setSelection(lensToolsEnabled);

        register(() -> {
            String label = "This option allows your Nimbus Workbench Desktop to communicate with remote Nimbus Insight tools.";
            Label messageLabel = new Label(toolsComposite, SWT.NONE);
            messageLabel.setText(label);
            return new Pair(label, messageLabel);
        });

        createUrlTable(toolsComposite);

        setUrlControlsEnabled(lensToolsEnabled);
    }

    /**
     * Each control is checked on its own because any may be missing with the flag off or already
     * disposed.
     */
    private void setUrlControlsEnabled(boolean enabled) {
        if (!SwtUtils.isDisposed(urlText))
            urlText.setEnabled(enabled);

        if (!SwtUtils.isDisposed(urlToolBar))
            urlToolBar.setEnabled(enabled);

        if (urlTable != null && !SwtUtils.isDisposed(urlTable.getTable())) {
            urlTable.getTable().setEnabled(enabled);
        }
    }

    /**
     * Enables the checkbox itself, but the URL controls only when Access Manager is selected and
     * the box is checked; for example Access Manager off with the box checked leaves the URL
     * controls disabled.
     */
    final void setLensToolsEnabled(boolean enabled) {
        if (!SwtUtils.isDisposed(lensToolsButton)) {
            lensToolsButton.setEnabled(enabled);
            setUrlControlsEnabled(accessManagerButton.getSelection() &&
                    lensToolsButton.getSelection());
        }
    }

    /**
     * Puts the input row above a container spanning all three columns, which holds a one-column
     * table; TableColumnLayout with weight 1 gives that single column the container's full width.
     */
    private void createUrlTable(Composite parent) {
        Composite urlTableComposite = new Composite(parent, SWT.NONE);
        urlTableComposite.setLayout(GridLayoutBuilder.builder().columns(3).margins(0, 5, 5, 5).cellSpacing(5, 5).build());
        urlTableComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        createUrlInputRow(urlTableComposite);

        Composite tableContainer = new Composite(urlTableComposite, SWT.NONE);
        tableContainer.setLayoutData(GridDataBuilder.builder()
                .grab(true, true).span(3, 1).hint(-1, 160).build());

        Table table = WidgetFactories.TABLE_FACTORY.create(tableContainer);
        final TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText("Remote Nimbus Insight Tools URLs");
        column.setResizable(false);

        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableColumnLayout.setColumnData(column, new ColumnWeightData(1));
        tableContainer.setLayout(tableColumnLayout);

        urlTable = new DocsTableViewer(table);
        TableViewerColumn urlColumn = new TableViewerColumn(urlTable, column);
        // The default ColumnLabelProvider shows each set element through its toString.
        urlColumn.setLabelProvider(new ColumnLabelProvider());
        urlTable.setContentProvider(new ArrayContentProvider());
        // Remove stays enabled exactly while getSelectedUrls is non-empty.
        urlTable.addSelectionChangedListener(event ->
                removeUrlItem.setEnabled(!getSelectedUrls().isEmpty()));
        // ArrayContentProvider copies the set's elements when given input, so later changes to
        // lensToolUrls appear only after the viewer is refreshed.
        urlTable.setInput(lensToolUrls);
    }

    /**
     * Fills the parent's three columns in order: caption label, stretching text field, then a
     * toolbar holding Add and Remove.
     */
    private void createUrlInputRow(Composite parent) {
        new Label(parent, SWT.NONE).setText("URL:");

        urlText = WidgetFactories.TEXT_FACTORY.create(parent);
        urlText.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        // Add is enabled only while the field has non-whitespace text; for example three spaces
        // leave it disabled.
        urlText.addModifyListener(event -> {
            String urlValue = urlText.getText();
            addUrlItem.setEnabled(StringUtils.isNotBlank(urlValue));
        });

        urlToolBar = WidgetFactories.TOOLBAR_FACTORY.create(parent);
        urlToolBar.setLayout(GridLayoutBuilder.builder().build());
        urlToolBar.setLayoutData(GridDataBuilder.builder().build());

        addUrlItem = new ToolItem(urlToolBar, SWT.PUSH);
        addUrlItem.setText("&Add URL");
        addUrlItem.setImage(IconRegistry.get(IconKey.Add));
        addUrlItem.setEnabled(false);
        addUrlItem.addSelectionListener(new AddUrlListener(this));

        removeUrlItem = new ToolItem(urlToolBar, SWT.PUSH);
        removeUrlItem.setText("&Remove URL");
        removeUrlItem.setImage(IconRegistry.get(IconKey.Remove));
        removeUrlItem.setEnabled(false);
        removeUrlItem.addSelectionListener(new RemoveUrlListener(this));

        // The registered label is the item texts joined with no separator, mnemonic markers
        // included, giving "&Add URL&Remove URL".
        register(() -> {
            String label = Arrays.stream(urlToolBar.getItems())
                    .map(Item::getText)
                    .collect(Collectors.joining());

            return new Pair(label, urlToolBar);
        });
    }

    /**
     * Maps each selected row to its string form; an empty selection gives an empty set and equal
     * strings collapse to one entry.
     */
    public Set getSelectedUrls() {
        return (Set) urlTable.getStructuredSelection().stream()
                .map(Object::toString)
                .collect(Collectors.toSet());
    }

    private void addPolicyNoticeIfLocked(Composite parent) {
        if (endpointManagedByPolicy)
            addPolicyLockNotice(parent, GridDataBuilder.builder().grab(true, false).build());
    }

    private void createEndpointSection(Composite parent) {
        Composite endPointComposite = new Composite(parent, SWT.NONE);
        endPointComposite.setLayout(GridLayoutBuilder.builder().spacing(5, 5).columns(2).build());
        endPointComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).span(2, 1).build());

        new Label(endPointComposite, SWT.NONE).setText("Endpoint:");
        endpointText = WidgetFactories.TEXT_FACTORY.create(endPointComposite);
        endpointText.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        endpointText.setText(endpoint);

        // Follows the snapshot, while setEndpointEnabled still keeps the field off under policy.
        setEndpointEnabled(accessManagerEnabled);
    }

    private void createManagerSelection(Composite parent) {
        Composite authAvailabilityComposite = new Composite(parent, SWT.NONE);
        authAvailabilityComposite.setLayout(GridLayoutBuilder.builder().spacing(5, 5).build());
        authAvailabilityComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).span(2, 1).build());

        //Legend
        Label legendLabel = new Label(authAvailabilityComposite, SWT.WRAP);
        String legendMessage = "Choose whether Nimbus Workbench should use Access Manager or License Manager for authentication.\n" +
                "Switching managers will log you out of the current one and you will need to sign in again with the new manager.\n\n" +
                "The change will apply once you click OK in Preferences.";
        legendLabel.setText(legendMessage);
        legendLabel.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        SwtUtils.addSpacer(authAvailabilityComposite);

        // Both radios share one parent, so SWT keeps them mutually exclusive when the user clicks.
        register(() -> {
            licenseManagerButton = new Button(authAvailabilityComposite, SWT.RADIO);
            String label = "Enable License Manager";
            licenseManagerButton.setText(label);
            return new Pair(label, licenseManagerButton);
        });

        register(() -> {
            accessManagerButton = new Button(authAvailabilityComposite, SWT.RADIO);
            String label = "Enable Access Manager";
            accessManagerButton.setText(label);
            return new Pair(label, accessManagerButton);
        });
        // Only the Access Manager radio has a listener; SWT sends it a selection event both when
        // it gains selection and when it loses it to the other radio.
        accessManagerButton.addSelectionListener(new AccessManagerListener(this));

        // Programmatic setSelection does not clear the sibling radio, so exactly one of the two is
        // set here.
        Button managerButton = accessManagerEnabled ? accessManagerButton : licenseManagerButton;
        managerButton.setSelection(true);

        // Under policy Access Manager is forced on even if the snapshot said disabled; License
        // Manager is explicitly deselected because selecting one radio in code leaves the other
        // untouched.
        if (endpointManagedByPolicy) {
            accessManagerButton.setSelection(true);
            licenseManagerButton.setSelection(false);
            licenseManagerButton.setEnabled(false);
        }
    }

    /**
     * The policy lock wins: while endpointManagedByPolicy is true the field is disabled whatever
     * is passed.
     */
    final void setEndpointEnabled(boolean enabled) {
        endpointText.setEnabled(!endpointManagedByPolicy && enabled);
    }

    /**
     * The notice gets its own composite so the caller's layout data applies to the whole notice;
     * the section's build method is handed to register as the supplier.
     */
    protected void addPolicyLockNotice(Composite parent, GridData layoutData) {
        Composite noticeComposite = new Composite(parent, SWT.NONE);
        noticeComposite.setLayout(GridLayoutBuilder.builder().build());
        noticeComposite.setLayoutData(layoutData);

        String message = "Your Access Manager endpoint has been set through a Windows Group policy and " +
                "therefore cannot be changed.";

        register(new InfoLabelSection(noticeComposite, message, MessageSeverity.INFO)::build);
    }

    @Override
    protected void applyChanges() {
        // Reads widgets directly, so createContents must have run; the tools block is skipped when
        // the checkbox was never created or is disposed.
        boolean newAccessManagerEnabled = accessManagerButton.getSelection();
        String newEndpoint = endpointText.getText();

        if (!SwtUtils.isDisposed(lensToolsButton)) {
            boolean newLensToolsEnabled = lensToolsButton.getSelection();
            // Tools settings are saved on every apply, even when the authentication settings turn
            // out unchanged.
            AccessSettings.getSettings().setLensToolsEnabled(newLensToolsEnabled);
            AccessSettings.getSettings().setLensToolUrls(lensToolUrls);
        }

        applySettings(newAccessManagerEnabled, newEndpoint);
    }

    @Override
    protected void onCancel() {
    }

    @Override
    public void onShow() {

    }

    @Override
    public ValidationError validate() {
        // Only a blank endpoint with Access Manager selected fails here; with License Manager any
        // endpoint text passes, and the base validation runs otherwise.
        if (accessManagerButton.getSelection() && StringUtils.isBlank(endpointText.getText())) {
            return new ValidationError("Endpoint Required",
                    "The Access Manager endpoint cannot be empty. " +
                            "Please enter a valid endpoint to proceed with authentication",
                    () -> {
                    });
        }

        return super.validate();
    }

    /**
     * Returns early when nothing changed; otherwise suspends the info panel, logs out an active
     * session, reconfigures AccessManager, resumes the panel, then refreshes license state,
     * restarts the window and shows login if needed.
     */
    private void applySettings(boolean newAccessManagerState, String newEndpoint) {
        if (isSameAsCurrent(newAccessManagerState, newEndpoint))
            return;

        // The panel stays suspended across both logout and reconfiguration and is resumed before
        // the window steps run.
        InfoProviderRegistry.getInfoPanel().suspend();

        if (InfoProviderRegistry.getAuthSession().isLoggedIn()) {
            InfoProviderRegistry.getAuthSession().logUserOut();
        }

        AccessManager.getInstance().configure(newAccessManagerState, newEndpoint);

        InfoProviderRegistry.getInfoPanel().resume();

        // The window restart and tree panel update are skipped when there is no AppWindow
        // instance, but the license refresh and login check still run.
        SwtUtils.runSafely(() -> {
            AppRuntime.refreshLicenseState();
            AppWindow appWindow = AppWindow.getInstance();
            if (appWindow != null) {
                appWindow.restartApp();
                appWindow.getTreePanel().setEnabledState(newAccessManagerState);
            }
            Studio3TLauncher.showLoginIfNeeded();
        });
    }

    /**
     * Compares with live AccessManager values, not the constructor snapshot; StringUtils.equals
     * treats two nulls as equal but null and "" as different, so a null server URL with the empty
     * field counts as a change.
     */
    private boolean isSameAsCurrent(boolean accessManagerAble, String endpoint) {
        AccessManager instance = AccessManager.getInstance();
        return instance.isAccessEnabled() == accessManagerAble &&
                StringUtils.equals(instance.getServerUrl(), endpoint);
    }
}
