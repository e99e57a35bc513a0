/*
 * Builds the preferences panel that edits the local MCP server's start-on-boot flag and port, and
 * shows the server's live state with start, stop and restart controls. The constructor must build
 * widgets first, because loadSettings, refreshStatus and updateApplyButton all read the widget
 * fields that the build methods assign. Start, stop and restart run on named background threads.
 * Service "status" and "error" events are posted back through SwtUtils.asyncExec to refreshStatus,
 * which redraws the status text, icon, URL and button states. Port edits are filtered to integers
 * on each keystroke, range-checked 1–65535 only on apply, and saved to McpSettings, which the
 * Apply button compares against.
 */
package app.utils.connman.mcpstatus;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.mcp.server.McpService;
import t3.mcp.server.McpServerLookup;
import t3.mcp.server.McpState;
import app.utils.NamedThread;
import t3.utils.settings.mcp.McpSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import app.utils.Clipboard2;

public class McpServerPanel extends Composite {
    private Button startOnBootCheck;
    private Text portText;
    private Label statusLabel;
    private Label statusValueLabel;
    private Label urlLabel;
    private Button copyUrlButton;
    private Button toggleButton;
    private Button restartButton;
    private Button applyButton;

    /**
     * Runs in a fixed order: build widgets, fill them from McpSettings, subscribe to service
     * events, paint the current state, then lay out the whole tree so the late text changes are
     * sized.
     */
    public McpServerPanel(Composite parent, BasePage basePage) {
        super(parent, SWT.NONE);
        buildControls(basePage);
        loadSettings();
        registerListeners();
        refreshStatus();
        layout(true, true);
    }

    private void buildControls(BasePage basePage) {
        setLayout(GridLayoutBuilder.fillDefaults().margins(0, 0).create());
        setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
        Composite content = new Composite(this, SWT.NONE);
        content.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        content.setLayout(GridLayoutBuilder.fillDefaults().spacing(5, 5).margins(-1, 20).create());
        // Each labeled widget is created inside a supplier given to the page. The supplier returns
        // the label text and the control as a Pair.
        basePage.addLabeledControl(() -> {
            Label header = new Label(content, SWT.NONE);
            header.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            String text = "Configure the local MCP server";
            header.setText(text);
            return new Pair(text, header);
        });
        basePage.addLabeledControl(() -> {
            startOnBootCheck = new Button(content, SWT.CHECK);
            String text = "Start local MCP server on startup";
            startOnBootCheck.setText(text);
            return new Pair(text, startOnBootCheck);
        });
        buildPortRow(content, basePage);
        buildStatusSection(content, basePage);
    }

    private void buildPortRow(Composite content, BasePage basePage) {
        Composite portRow = new Composite(content, SWT.NONE);
        portRow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).indent(-2, 0).create());
        portRow.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).margins(10, 0).spacing(2, 4).create());
        basePage.addLabeledControl(() -> {
            Label label = new Label(portRow, SWT.NONE);
            String text = "MCP server port:";
            label.setText(text);
            return new Pair(text, label);
        });

        portText = new Text(portRow, SWT.BORDER);
        portText.setLayoutData(GridDataBuilder.swtDefaults().hint(80, -1).create());
        portText.setToolTipText("Valid ports: 1-65535");
        // The verify listener vetoes any keystroke whose resulting text is neither empty nor an
        // integer. The modify listener then re-evaluates the Apply button after every accepted
        // change.
        portText.addVerifyListener(event -> event.doit = isPortEditValid(event));
        portText.addModifyListener(event -> updateApplyButton());

        applyButton = new Button(portRow, SWT.PUSH);
        applyButton.setText("Apply");
        applyButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> applyPort()));
    }

    private void buildStatusSection(Composite content, BasePage basePage) {
        buildStatusGrid(content, basePage);
        buildActionRow(content);
    }

    private void buildStatusGrid(Composite content, BasePage basePage) {
        Composite statusGrid = new Composite(content, SWT.NONE);
        statusGrid.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).indent(-2, 0).create());
        statusGrid.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).margins(6, 4).spacing(2, 4).create());
        buildStatusRow(statusGrid, basePage);
        buildUrlRow(statusGrid, basePage);
    }

    private void buildStatusRow(Composite group, BasePage basePage) {
        basePage.addLabeledControl(() -> {
            Label label = new Label(group, SWT.NONE);
            String text = "Status:";
            label.setText(text);
            return new Pair(text, label);
        });
        Composite statusContainer = new Composite(group, SWT.NONE);
        statusContainer.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        statusContainer.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).margins(4, 0).create());
        statusLabel = new Label(statusContainer, SWT.NONE);
        statusLabel.setLayoutData(GridDataBuilder.swtDefaults().hint(16, -1).create());
        statusValueLabel = new Label(statusContainer, SWT.NONE);
        statusValueLabel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
    }

    private void buildUrlRow(Composite group, BasePage basePage) {
        basePage.addLabeledControl(() -> {
            Label ulrLabel = new Label(group, SWT.NONE);
            String text = "URL:";
            ulrLabel.setText(text);
            return new Pair(text, ulrLabel);
        });
        Composite urlrow = new Composite(group, SWT.NONE);
        urlrow.setLayoutData(GridDataBuilder.swtDefaults().create());
        urlrow.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).margins(6, 0).create());
        urlLabel = new Label(urlrow, SWT.NONE);
        urlLabel.setLayoutData(GridDataBuilder.swtDefaults().create());
        copyUrlButton = new Button(urlrow, SWT.PUSH);
        copyUrlButton.setText("Copy URL");
        copyUrlButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> copyUrl()));//Copy URL
    }

    /**
     * Copies whatever URL is shown, which may be the fallback built from the saved port. Nothing
     * is copied when the label is disposed or its text is empty.
     */
    private void copyUrl() {
        if (SwtUtils.isDisposed(urlLabel)) return;
        String text = urlLabel.getText();
        if (text != null && !text.isEmpty()) {
            Clipboard2.copyText(text);
        }
    }

    private void buildActionRow(Composite content) {
        Composite buttonRow = new Composite(content, SWT.NONE);
        buttonRow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        buttonRow.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).margins(6, 0).create());
        toggleButton = new Button(buttonRow, SWT.PUSH);
        toggleButton.setText("Start");
        toggleButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> onToggleClicked()));
        restartButton = new Button(buttonRow, SWT.PUSH);
        restartButton.setText("Restart");
        restartButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> restartServer()));
    }

    /**
     * Every state other than RUNNING leads to a start, including STOPPED and ERROR. STARTING and
     * STOPPING are not reachable here in practice, because updateButtons disables this button in
     * those states.
     */
    private void onToggleClicked() {
        if (McpService.getInstance().getState() == McpState.RUNNING) {
            stopServer();
            return;
        }
        startServer();
    }

    private void registerListeners() {
        McpService service = McpService.getInstance();
        // Events may arrive from the background threads started below, so widgets are never
        // touched in the callback. The refresh is queued through SwtUtils.asyncExec with this
        // panel, which is also passed as the listener owner.
        service.addListener("status", event -> SwtUtils.asyncExec(this, (Runnable) this::refreshStatus), this);
        service.addListener("error", event -> SwtUtils.asyncExec(this, (Runnable) this::refreshStatus), this);
    }

    private void startServer() {
        runInBackground("mcp-start", () -> McpService.getInstance().start());
    }

    private void stopServer() {
        runInBackground("mcp-stop", () -> McpService.getInstance().stop());
    }

    private void restartServer() {
        runInBackground("mcp-restart", () -> McpService.getInstance().restart());
    }

    /**
     * Keeps the blocking service call off the UI thread, so the click handler returns at once. The
     * resulting state changes reach the panel only through the status and error listeners. Each
     * click starts its own thread.
     */
    private static void runInBackground(String threadName, Runnable action) {
        new NamedThread(action, threadName).start();
    }

    /**
     * Reads the state once and passes the same value to both updaters, so the text and the buttons
     * cannot disagree within one refresh.
     */
    private void refreshStatus() {
        if (SwtUtils.isDisposed(statusValueLabel)) return;
        McpService service = McpService.getInstance();
        McpState state = service.getState();
        updateStatus(state, service);
        updateButtons(state);
    }

    private void updateStatus(McpState state, McpService service) {
        if (labelsMissing()) return;
        String text = describeState(state, service.getLastError());
        statusValueLabel.setText(text);
        statusLabel.setImage(stateIcon(state));
        String url = service.getUrl();
        // When the service reports no URL, for example while stopped, the URL is derived from the
        // saved port. It is not taken from the unapplied text in the port field.
        if (url == null) url = McpServerLookup.forPort(McpSettings.getInstance().getPort()).getUrl();
        urlLabel.setText(url);
        // Re-lays out the URL row so a longer URL, such as one with more port digits, is not
        // clipped at the previous width.
        urlLabel.getParent().layout();
        if (!SwtUtils.isDisposed(copyUrlButton)) copyUrlButton.setEnabled(state == McpState.RUNNING);
    }

    private String describeState(McpState state, String error) {
        return switch (state) {
            case STOPPED -> "Stopped";
            case STARTING -> "Starting...";
            case RUNNING -> "Running";
            case STOPPING -> "Stopping...";
            // An ERROR with a last error of "bind failed" shows "Error: bind failed". With no
            // message, it shows just "Error".
            case ERROR -> error != null ? "Error: " + error : "Error";
        };
    }

    private Image stateIcon(McpState state) {
        IconKey imageName = switch (state) {
            case STOPPED -> IconKey.SliderDotDisabled;
            case STARTING, STOPPING -> IconKey.SliderDot;
            case RUNNING -> IconKey.SliderDotEnabled;
            // ERROR shares the stopped icon, so only the status text tells the two states apart.
            case ERROR -> IconKey.SliderDotDisabled;
        };
        return IconRegistry.getImage(imageName);
    }

    private void updateButtons(McpState state) {
        if (buttonsMissing()) return;
        // Traces: STARTING gives a disabled "Start" button and a disabled Restart. RUNNING gives
        // an enabled "Stop" and an enabled Restart. ERROR or STOPPED gives an enabled "Start" and
        // a disabled Restart.
        boolean busy = state == McpState.STARTING || state == McpState.STOPPING;
        boolean running = state == McpState.RUNNING;
        toggleButton.setText(running ? "Stop" : "Start");
        toggleButton.setEnabled(!busy);
        // The toggle label switches between "Start" and "Stop", so the row is re-laid out to fit
        // the new text.
        toggleButton.getParent().layout();
        restartButton.setEnabled(running && !busy);
    }

    private boolean labelsMissing() {
        return SwtUtils.isDisposed(statusValueLabel) || SwtUtils.isDisposed(statusLabel) || SwtUtils.isDisposed(urlLabel);
    }

    private boolean buttonsMissing() {
        return SwtUtils.isDisposed(toggleButton) || SwtUtils.isDisposed(restartButton);
    }

    private boolean isPortEditValid(VerifyEvent event) {
        String current = portText.getText();
        // Splices the inserted text into the current text between event.start and event.end. For
        // example, "8080" with "1" typed at start=end=4 gives "80801". That value is accepted here
        // because the range is not checked until isPortValid.
        String proposed = current.substring(0, event.start) + event.text + current.substring(event.end);
        // An empty result is allowed, so the user can clear the field before typing a new port.
        if (proposed.isEmpty()) return true;
        return isInteger(proposed);
    }

    private boolean isInteger(String value) {
        try {
            // Values beyond int range, such as "99999999999", throw NumberFormatException and so
            // are rejected as edits.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Returns true when the field is disposed. Otherwise it trims the text and accepts only
     * 1–65535: "0" and "" fail, and " 65535 " passes.
     */
    public boolean isPortValid() {
        if (SwtUtils.isDisposed(portText)) return true;
        String port = portText.getText().trim();
        if (port.isEmpty()) return false;
        try {
            int portNumber = Integer.parseInt(port);
            return portNumber >= 1 && portNumber <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean hasPendingPortChange() {
        McpService service = McpService.getInstance();
        // A running port of -1 is treated as no active server, which means no pending change.
        int active = service.getRunningPort();
        if (active == -1) return false;
        // Compares against getPort, which falls back to the saved port for empty or unparsable
        // text. For example, a server running on 3000 with "3001" typed gives true, even before
        // Apply.
        return getPort() != active;
    }

    /**
     * Only saves the port to settings; it does not restart the server. Afterwards the field
     * matches the saved value, so updateApplyButton disables Apply.
     */
    private void applyPort() {
        if (!isPortValid()) {
            focusPortField();
            return;
        }
        McpSettings.getInstance().setPort(getPort());
        updateApplyButton();
    }

    /**
     * Examples with a saved port of 3000: "3001" enables Apply. "0" differs but fails isPortValid,
     * so Apply is disabled. An empty field makes getPort return 3000, so Apply is disabled.
     */
    private void updateApplyButton() {
        if (SwtUtils.isDisposed(applyButton)) return;
        int savedPort = McpSettings.getInstance().getPort();
        int selectedPort = getPort();
        applyButton.setEnabled(selectedPort != savedPort && isPortValid());
    }

    /**
     * Overwrites any unapplied edits in the widgets with the saved values. The final
     * updateApplyButton runs even when the port field is disposed.
     */
    private void loadSettings() {
        if (!SwtUtils.isDisposed(startOnBootCheck)) {
            startOnBootCheck.setSelection(McpSettings.getInstance().isStartOnBoot());
        }
        if (!SwtUtils.isDisposed(portText)) {
            portText.setText(String.valueOf(McpSettings.getInstance().getPort()));
        }
        updateApplyButton();
    }

    public boolean isStartOnBoot() {
        if (SwtUtils.isDisposed(startOnBootCheck)) return false;
        return startOnBootCheck.getSelection();
    }

    /**
     * Never throws. Empty or unparsable text returns the saved port, so callers cannot tell a
     * typed value from the fallback.
     */
    public int getPort() {
        if (SwtUtils.isDisposed(portText)) return McpSettings.getInstance().getPort();
        String text = portText.getText().trim();
        if (text.isEmpty()) return McpSettings.getInstance().getPort();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return McpSettings.getInstance().getPort();
        }
    }

    /**
     * Re-reads settings, discarding unapplied field edits, and then redraws the server state.
     */
    public void refresh() {
        loadSettings();
        refreshStatus();
    }

    public void focusPortField() {
        if (!SwtUtils.isDisposed(portText)) {
            portText.setFocus();
            portText.selectAll();
        }
    }
}
