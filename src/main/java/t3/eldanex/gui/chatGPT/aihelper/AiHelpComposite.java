/*
 * Runs an AI chat panel in SWT. A question typed in the input panel is checked against the source
 * panel's collections, and any collection without a scanned prompt entry is scanned first through
 * TaskRunner. The system prompt is built from a caller-specific prefix and the prompt data, sent
 * on a worker thread through the AiService picked by feature flag and license, and the answer is
 * shown in the conversation view on the UI thread. Scans fill scannedSources and promptDataList,
 * promptData is rebuilt lazily when promptDataStale is set, and requestCounter tokens let late
 * answers be dropped. The state map written by saveState is read back by the restoring
 * constructor, and the toolbar can pop the panel out into an undocked window or move the caller's
 * tab.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import com.azure.ai.openai.models.ChatRequestSystemMessage;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.chatGPT.AiHelperColors;
import t3.eldanex.gui.chatGPT.AiSettings;
import t3.eldanex.gui.chatGPT.model.ChatEntry;
import t3.eldanex.gui.chatGPT.model.CollectionKey;
import t3.eldanex.gui.chatGPT.model.PromptData;
import t3.eldanex.gui.chatGPT.model.PromptDataEntry;
import t3.eldanex.gui.chatGPT.model.RequestBuilder;
import t3.eldanex.gui.chatGPT.model.RequestToken;
import t3.eldanex.gui.chatGPT.service.AiService;
import t3.eldanex.gui.chatGPT.service.AzureAiService;
import t3.eldanex.gui.chatGPT.service.LangChainAiService;
import t3.eldanex.gui.chatGPT.service.RequestRegistry;
import t3.eldanex.gui.schema.PageOptions;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.WorkerThread;
import app.utils.connman.Connection;
import t3.utils.connman.info.ConnectionInfo;
import app.utils.document.DocumentField;
import t3.utils.export.ImportDescriptor;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.export.source.TaskRunner;
import app.utils.gui.ColorUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;
import t3.utils.settings.events.EventBus;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.telemetry.Telemetry;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledTextUtils;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFactory;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabDocker;
import t3.utils.swt.tabs.TabFolderBase;

public class AiHelpComposite extends Composite implements Persistable {

	/**
	 * Appended to the error text when sending fails with an UncheckedIOException in askOpenAI,
	 * which then reaches the error dialog and the conversation.
	 */
	public static final String PROXY_HINT = "To continue, please review and correct your proxy settings and AI Helper configuration.";

	private static final String TITLE = "AI Helper";

	protected static final String COMPOSITE_NAME = "AiHelpComposite";

	/**
	 * Created on the default display and set on the toolbar whenever the mouse enters it.
	 */
	protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

	protected final AiHelperPanel2 conversationView;
	protected final SourcePanel sourcePanel;
	protected final ChatInputBase promptPanel;

	protected final Composite contentArea;
	/**
	 * Maps each CollectionKey to its latest PromptDataEntry. A new scan result is merged with the
	 * entry held here before replacing it, and openPromptDataDialog refuses to open while the map
	 * is empty.
	 */
	protected final Map scannedSources = new HashMap<>();

	protected final Object caller;

	protected final DocumentTab callerProvider;

	protected final boolean embedded;

	protected final TreeSectionBuilder statusHeader;

	private final String instanceId = UUID.randomUUID().toString();

	/**
	 * Stays null until a restored state, setSource or the first scanCollection supplies it; the
	 * source panel is always given the same value.
	 */
	protected UUID conversationId = null;

	protected Consumer resultConsumer;
	protected Runnable closeAction;

	protected Connection selectedConnection = null;

	protected ToolBar toolBar;
	protected Label statusLabel;

	protected ToolItem popToolItem;
	protected ToolItem closeToolItem;
	protected ToolItem sendItem;

	/**
	 * Entries that hasNewCollections and hasUnscannedCollections match against the source panel's
	 * collections; rescanSources swaps in a fresh empty list before scanning.
	 */
	protected List promptDataList = new ArrayList<>();

	protected UndockedWindow popOutManager;

	protected boolean poppedOut = false;

	protected AiService aiService;
	protected PromptData promptData;
	/**
	 * Set whenever a scan starts, so ensurePromptData rebuilds promptData from promptDataList
	 * before the next dialog or request uses it.
	 */
	protected boolean promptDataStale = false;

	/**
	 * Each request takes a token from this counter; clearConversation increments it, so
	 * showResponse discards answers to requests sent before the clear.
	 */
	protected final AtomicLong requestCounter = new AtomicLong(0);

	// States saved before version 3 kept answers as plain text; wrap them in code fences
	private static List convertMessages(AiHelpState state, List messages) {
		if (state.getVersion() < 3) {
			// peek changes the ChatEntry objects themselves and user entries are left alone, so an
			// answer "x" becomes "```\nx\n```".
			messages = (List) ((List<ChatEntry>) messages).stream().peek(m -> {
				if (!m.isFromUser()) {
					m.setText("```\n" + m.getText() + "\n```");
				}
			}).collect(Collectors.toList());
		}
		return messages;
	}

	/**
	 * Restoring constructor: builds the panel through the public constructor with the parent,
	 * callback, onClose and caller from params, then reapplies the keys written by saveState.
	 */
	AiHelpComposite(AiHelpState state, ComponentParams params) {
		this((Composite) params.get("parent"), (Consumer) params.get("callback"),
				(Runnable) params.get("onClose"),
				params.get("caller"));

		String question = (String) state.get("question");
		if (StringUtils.isNotBlank(question)) {
			promptPanel.setText(question);
		} else {
			promptPanel.clear();
		}
		// The conversation id is set before the collections below are rebuilt, because each
		// TaskPanelBase is created with it.
		conversationId = (UUID) state.get("uuid");
		sourcePanel.setConversationId(conversationId);
		String database = (String) state.get("database");
		// saveState writes "database" and "collections" only together, so a non-null database
		// implies a collection name list; each name becomes a TaskPanelBase under that one
		// database.
		if (database != null) {
			List collections = (List) state.get("collections");
			collections.forEach(c -> sourcePanel.getCollections().add(new TaskPanelBase(conversationId, database, (String) c)));
		}

		afterRestore(() -> {
			List messages = (List) state.get("conversations");
			if (null != messages) {
				// Saved messages are maps; they become ChatEntry objects, get the pre-version-3
				// conversion, and are added inside the afterRestore callback.
				List entries = convertMessages(state, messages.stream()
						.map(e -> ChatEntry.fromMap((Map) e))
						.toList());
				conversationView.addMessages(entries);
			}
		});
		Map promptDataInfo = (Map) state.get("promptDataInfo");
		// Restored entries go into both promptDataList and scannedSources, so hasNewCollections
		// can find them (via AiSettings.matchesCollection) without a fresh scan; an empty map, as
		// saveState writes when there was no prompt data, is skipped.
		if (null != promptDataInfo && !promptDataInfo.isEmpty()) {
			promptData = PromptData.fromMap(promptDataInfo);
			promptDataList.addAll(promptData.getEntries());
			promptDataList.forEach((Consumer<PromptDataEntry>) p -> scannedSources.put(p.getKey(), p));
		}
		// With auto-scan on, rescanSources discards the restored list and scans every collection
		// again.
		if (AppSettings.getInstance().isAutoScanEnabled()) {
			rescanSources();
		}
		sourcePanel.load();
	}

	/**
	 * Builds the panel top to bottom in a one-column grid: optional status toolbar, conversation
	 * view, optional source panel, then the input panel. refreshService runs last because it needs
	 * the input panel and header to exist.
	 */
	public AiHelpComposite(Composite parent, final Consumer callback, Runnable onClose, Object caller) {
		super(parent, SWT.NONE);
		// Requests registered under this instance's id are cancelled when the widget goes away.
		addListener(SWT.Dispose, (e) -> {
			RequestRegistry.cancelRequests(instanceId);
		});
		this.resultConsumer = callback;
		this.closeAction = onClose;
		this.caller = caller;
		this.callerProvider = (caller instanceof DocumentTab) ? (DocumentTab) caller : null;
		this.embedded = false;
		// Only gives aiService an early value; refreshService at the end of the constructor
		// replaces it with a fresh service.
		initChatService();
		applyLayout();

		addPaintListener(e -> SwtUtils.drawBorder(e.gc, this, Theme.get("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));

		setBackground(Theme.get("primary-background", ColorUtils.rgb(227, 227, 227)));

		setLayoutData(GridDataBuilder.create().grab(true, true).build());

		contentArea = new Composite(this, SWT.NONE);
		contentArea.setLayout(GridLayoutBuilder.create().columns(1).margin(0, 0).build());
		contentArea.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		// If reading the endpoint fails, the error is logged and the header subtitle stays empty.
		String h1 = "";
		try {
			h1 = AiPreferences.getInstance().getEndpoint();
		} catch (Exception e) {
			Logger.error(e);
		}

		statusHeader = new TreeSectionBuilder(TITLE, h1);

		if (showStatus()) {
			createToolbar();
		}

		conversationView = new AiHelperPanel2(contentArea, this::stateChanged, callback, caller);
		conversationView.setLayout(GridLayoutBuilder.create().build());
		conversationView.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		conversationView.refreshLayout(false);

		// Both branches assign the final field; without a source panel, getDatabaseName,
		// updateSourceLabel, hasNewCollections and hasUnscannedCollections return early.
		if (hasSourcePanel()) {
			SwtUtils.disableCache(contentArea);
			sourcePanel = createSourcePanel();
			sourcePanel.setLayout(GridLayoutBuilder.create().margins(-1, -1, -1, -5).build());
			sourcePanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.END).grab(true, false).build());
		} else {
			sourcePanel = null;
		}

		promptPanel = createInputPanel();
		promptPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).size(-1, promptPanel.measureHeight(5)).grab(true, false).build());

		registerSettingsListeners();

		refreshService();
	}

	/**
	 * Tries Persistable.restore first, which goes through the restoring constructor with these
	 * params; when nothing is restored, a fresh panel is built and its state registered.
	 */
	public static AiHelpComposite create(Composite parent, Consumer consumer,
										 Runnable runnable, Object caller) {
		ComponentParams params = new ComponentParams(
				"parent", parent,
				"callback", consumer,
				"onClose", runnable,
				"caller", caller);

		AiHelpComposite restored = (AiHelpComposite) Persistable.restore(AiHelpComposite.class, params);
		if (restored == null) {
			restored = new AiHelpComposite(parent, consumer, runnable, caller);
			restored.registerState();
		}
		return restored;

	}

	public static String getSubordinateStateKey() {
		return "aiHelpComposite";
	}

	private void registerSettingsListeners() {
		// Both the global event bus and the AI preferences store trigger onSettingsChanged; this
		// panel is passed as the second argument of each registration.
		EventBus.getInstance().addListener(event -> onSettingsChanged(), this);
		AiPreferences.getInstance().subscribe(event -> onSettingsChanged(), this);
	}

	/**
	 * Updates the header subtitle from the current endpoint, rebuilds the AI service and refreshes
	 * both panels; any exception is logged instead of being thrown back to the settings publisher.
	 */
	private void onSettingsChanged() {
		try {
			if (statusHeader != null) {
				String h1 = AiPreferences.getInstance().getEndpoint();
				statusHeader.setSubtitle(h1 != null ? h1 : "");
			}
			refreshService();
			refreshPanels();
		} catch (Exception e) {
			Logger.error("Exception during execution of property change listener of AISettingsStore");
			Logger.error(e);
		}
	}

	private void initChatService() {
		AiPreferences settings = AiPreferences.getInstance();
		// LangChainAiService is used only when the migration flag is on and either the
		// AI_HELPER_PLUS feature or the license includes it; otherwise AzureAiService is used.
		boolean useLangChain = FeatureFlag.AI_HELPER_LANGCHAIN4J_MIGRATION.isEnabled()
				&& (AppRuntime.hasFeature(Feature.AI_HELPER_PLUS) || AppRuntime.getLicenseInfo().includesAiHelperPlus());
		if (useLangChain) {
			aiService = new LangChainAiService(settings, instanceId);
			// Only the LangChain service takes the instance id and a streaming setting; streaming
			// is on unless AiSettings disables it.
			aiService.setStreaming(!AiSettings.isStreamingDisabled());
		} else {
			aiService = new AzureAiService(settings);
		}
	}

	protected SourcePanel createSourcePanel() {
		// Runs when the source panel's selection changes: it notes the new source in the
		// conversation, rescans if auto-scan is on, and reports a state change.
		return new SourcePanel(contentArea, caller, selectedConnection, this::stateChanged, () -> {
			updateSourceLabel();
			if (AppSettings.getInstance().isAutoScanEnabled()) {
				rescanSources();
			}
			stateChanged();
		});
	}

	public void clearConversation() {
		// Incrementing first makes any answer still in flight fail the token check in
		// showResponse, so it cannot show up in the cleared conversation.
		requestCounter.incrementAndGet();
		aiService.resetChat();
		RequestRegistry.cancelRequests(instanceId);
		promptPanel.setText("");
		conversationView.clear();
		conversationView.setGenerating(false);
		setSendEnabled(true);
		stateChanged();
	}

	protected void setSendEnabled(boolean enabled) {
		// Posts the change to the UI thread so worker threads may call this; it does nothing when
		// the send item is disposed or was never created.
		SwtUtils.runAsync(() -> {
			if (!SwtUtils.isDisposedControl(sendItem)) {
				sendItem.setEnabled(enabled);
			}
		});
	}

	private void addCloseItem(ToolBar toolBar) {
		closeToolItem = new ToolItem(toolBar, SWT.PUSH);
		closeToolItem.setImage(IconRegistry.load(Theme2.CURRENT.getImagePath() + "Close.png"));
		closeToolItem.addListener(SWT.Selection, evt -> {
			closeAction.run();
		});
	}

	/**
	 * Switches the pop item to "Pop in", drops the close button unless embedded, and uses the
	 * caller's display title in the header when it has one.
	 */
	private void showPoppedOut() {
		poppedOut = true;
		popToolItem.setImage(IconRegistry.get(IconKey.TabPopIn));
		popToolItem.setToolTipText("Pop in");
		if (!embedded && !SwtUtils.isDisposedControl(closeToolItem)) {
			closeToolItem.dispose();
		}
		String title = AiSettings.getDisplayTitle(caller);
		statusHeader.setTitle(StringUtils.isNotBlank(title) ? title : TITLE);

		refreshHeader();
	}

	/**
	 * Restores the "Pop out" state; the close button is added back only through canPopOut, which
	 * requires the old one to be disposed, so no second close item appears.
	 */
	private void showDocked() {
		poppedOut = false;
		popToolItem.setImage(IconRegistry.get(IconKey.TabPopOut));
		popToolItem.setToolTipText("Pop out");
		if (canPopOut()) {
			addCloseItem(toolBar);
		}
		statusHeader.setTitle(TITLE);

		refreshHeader();
	}

	private boolean canPopOut() {
		boolean b1 = !embedded;
		boolean b2 = SwtUtils.isDisposedControl(closeToolItem);
		return b1 && b2 && allowPopOut();
	}

	public boolean isPoppedOut() {
		return poppedOut;
	}

	public void dismissPopOut() {
		// Brings the undocked window forward when one was created; otherwise it does nothing.
		if (popOutManager != null) {
			popOutManager.activateWindow();
		}
	}

	public void refreshView() {
		aiService.refresh();
	}

	public void setQuestion(String question) {
		// Blank text never replaces the current question; the update runs asynchronously and is
		// skipped if the input panel is gone by then.
		if (StringUtils.isBlank(question)) {
			return;
		}
		SwtUtils.runAsync(() -> {
			if (SwtUtils.isDisposedControl(promptPanel)) {
				return;
			}
			promptPanel.setText(question);
			promptPanel.refreshSources();
			promptPanel.layoutPanel();
		});
	}

	private void refreshPanels() {
		conversationView.refresh();
		promptPanel.refreshInput();
	}

	/**
	 * Before the prompt data dialog opens, any collection without a matching entry is scanned,
	 * with input disabled meanwhile. Input is re-enabled after success or failure, and on failure
	 * an error dialog is shown.
	 */
	private void ensureScansThenConfigure() {
		if (hasNewCollections()) {
			promptPanel.setLoaded(false);
			promptPanel.setInputEnabled(false);
			scanSources()
					.thenRun(() -> SwtUtils.runAsyncOrNow(() -> {
						// The scan completes on another thread and may finish after this panel is
						// disposed.
						if (SwtUtils.isDisposedControl(this)) {
							return;
						}
						openPromptDataDialog();
						promptPanel.setLoaded(true);
						promptPanel.setInputEnabled(true);
					}))
					.exceptionally(e -> {
						Logger.error(e);
						SwtUtils.runAsyncOrNow(() -> {
							MessageDialogs.showThrowableDialog(getShell(), "Error", e);
							if (!SwtUtils.isDisposedControl(this)) {
								promptPanel.setLoaded(true);
								promptPanel.setInputEnabled(true);
							}
						});
						return null;
					});
		} else {
			openPromptDataDialog();
		}
	}

	private void openPromptDataDialog() {
		// hasUnscannedCollections shows its own error dialog, so returning here needs no further
		// message.
		if (hasUnscannedCollections()) {
			return;
		}
		Shell parentShell = contentArea.getShell();
		if (scannedSources.isEmpty()) {
			MessageDialogs.showInfoMessage(parentShell, "Source configuration", "Source configuration is invalid");
			return;
		}
		ensurePromptData();
		// If every entry has an empty field list there is nothing to configure, so the dialog is
		// not opened.
		boolean allFieldsEmpty = promptData.getEntries().stream()
				.allMatch(p -> p.getFields().isEmpty());
		if (allFieldsEmpty) {
			MessageDialogs.showInfoMessage(getShell(), "No fields available", "There are no fields available in the selected collections to configure prompt data.");
			return;
		}
		// The dialog works on a copy of promptData, and the same copy is what the preview callback
		// receives.
		PromptData temCopy = promptData.copy();
		new PromptDataDialog(this, contentArea.getShell(), temCopy, this::showPromptPreview, temCopy).open();
		promptPanel.layoutPanel();
	}

	private void ensurePromptData() {
		// A restored or earlier promptData is kept until a scan marks it stale; then it is rebuilt
		// from all current entries.
		if (promptData != null && !promptDataStale) {
			return;
		}
		promptData = new PromptData(promptDataList);
		promptDataStale = false;
	}

	private void showPromptPreview(PromptData data) {
		// Shows prefix, prompt text, a blank line and the question: with prefix "P", text "T" and
		// question "Q" the preview reads "PT\n\nQ". buildPrompt sends the same system text.
		String prompt = data.getText();
		ConnectionInfo connection = AiPreferences.getInstance().getConnectionInfo();
		String promptPrefix = AiSettings.getPromptPrefix(caller.getClass());
		String content = new ChatRequestSystemMessage(promptPrefix + prompt).getContent() + "\n\n" +
				promptPanel.getQuestion();
		PromptPreviewDialog promptPreviewDialog = new PromptPreviewDialog(getShell(), "The following prompt will be sent to " + connection.getProviderName()
				+ " to generate a query based on your input ", content);
		promptPreviewDialog.open();
	}

	protected ChatInputBase createInputPanel() {
		return new AiHelperInputPanel(this, contentArea, this::onAskQuestion, this::stateChanged, this::ensureScansThenConfigure);
	}

	protected void createToolbar() {
		// Two-column bar: the status label takes the spare width and the tool bar sits at the
		// right with Configure, pop and close items.
		Composite bar = new Composite(contentArea, SWT.NONE);
		applyBackgroundAndBorder(bar);
		bar.setLayout(GridLayoutBuilder.createTight()
				.columns(2)
				.spacing(6, 6)
				.build());
		bar.setLayoutData(GridDataBuilder.createCompact().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		statusLabel = new Label(bar, 1);
		statusLabel.setLayoutData(GridDataBuilder.createCompact().grab(true, false).build());
		applyControlBackground(statusLabel);
		// Each paint of the label lays out its parent bar again, so changes in label text size are
		// picked up.
		statusLabel.addPaintListener(e -> {
			if (!SwtUtils.isDisposedControl(statusLabel.getParent())) {
				statusLabel.getParent().layout(true, true);
			}
		});

		SwtUtils.hideFromLayout(statusLabel);

		toolBar = (ToolBar) ToolBarFactory.DEFAULT.create(bar);
		applyBackground(toolBar);

		toolBar.setLayoutData(GridDataBuilder.createCompact().build());
		ToolItem modifyFilter = new ToolItem(toolBar, SWT.PUSH);
		modifyFilter.setImage(IconRegistry.get(IconKey.CogWheel));
		modifyFilter.setToolTipText("Configure");
		modifyFilter.addSelectionListener(new SelectionForwarder(this));

		popToolItem = new ToolItem(toolBar, SWT.PUSH);
		popToolItem.setImage(IconRegistry.get(IconKey.TabPopOut));
		popToolItem.setToolTipText("Pop out");

		addCloseItem(toolBar);
		toolBar.addListener(SWT.MouseEnter, (e) -> toolBar.setCursor(handCursor));

		// Only the non-embedded mode uses an undocked window; it is disposed along with the caller
		// when the caller is a Composite.
		if (!embedded) {
			popOutManager = new UndockedWindow(contentArea, TITLE, this::showPoppedOut, this::showDocked);

			if (caller instanceof Composite) {
				((Composite) caller).addListener(SWT.Dispose, (e) -> popOutManager.disposeWindow());
			}
		}
		// Embedded panels move the caller's tab between windows, others open or dock the undocked
		// window; either way the panel is laid out afresh.
		popToolItem.addListener(SWT.Selection, (e) -> {
			if (embedded) {
				togglePopOutMode();
			} else {
				togglePopOut();
			}

			if (!SwtUtils.isDisposedControl(this)) {
				layout(true, true);
			}
		});
	}

	private void togglePopOut() {
		if (popOutManager == null) {
			return;
		}
		if (!poppedOut) {
			popOutManager.openWindow(getDisplay());
		} else {
			popOutManager.dockBack();
		}
		// closeAction runs after both opening and docking back.
		closeAction.run();
	}

	private void togglePopOutMode() {
		if (!poppedOut) {
			popOutWindow();
		} else {
			popInWindow();
		}
	}

	/**
	 * Needs the caller's tab item and its owner's TabDocker; the header switches to popped-out
	 * only when open succeeds, and failures are logged.
	 */
	private void popOutWindow() {
		ClosableTab item = getCallerItem();
		if (item == null) {
			return;
		}
		TabDocker con = item.getOwner().getConnection();
		if (con == null) {
			return;
		}
		try {
			con.open(item, null);
			showPoppedOut();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Moves the caller's tab into the main window's active tab container at index -1; any missing
	 * piece along the way leaves the state unchanged.
	 */
	private void popInWindow() {
		ClosableTab item = getCallerItem();
		if (item == null) {
			return;
		}
		if (!poppedOut) {
			return;
		}
		TabDocker con = item.getOwner().getConnection();
		if (con == null) {
			return;
		}
		TabFolderBase tabFolderBase = AppWindow.getInstance().getTabFolder();
		if (tabFolderBase == null) {
			return;
		}
		TabContainer tabContainer = tabFolderBase.getActiveTab();
		if (tabContainer == null || tabContainer.isDisposed()) {
			return;
		}
		try {
			con.moveTo(item, tabContainer, -1);
			showDocked();
		} catch (Exception e) {
			Logger.error(e);
		}

	}

	private ClosableTab getCallerItem() {
		return callerProvider != null ? callerProvider.getTabItem() : null;
	}

	private void refreshHeader() {
		if (SwtUtils.isDisposedControl(statusLabel) || SwtUtils.isDisposedControl(this)) {
			return;
		}
		// The title depends on poppedOut, and the header tooltip becomes the undocked window's tab
		// title.
		String title = statusHeader.formatTitle(poppedOut);
		statusLabel.setText(title);
		String tooltip = statusHeader.getTooltipText();
		try {
			if (popOutManager != null) {
				popOutManager.setTabTitle(tooltip);
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		statusLabel.getParent().layout(true, true);
	}

	public void resize(int width) {
		conversationView.setWidth(width);
	}

	final void openSettings() {
		Telemetry.INSTANCE.logAiHelperSettingsOpened(AiSettings.getCallerId(caller));
		LicenseDialog.open(getShell(), LicenseDialogFeature.AIHELPER);
	}

	/**
	 * Builds a new service each time and forwards its progress steps to the conversation view on
	 * the UI thread. The service gets the selected connection with the first collection's
	 * database, then is flushed and refreshed only while the panel is visible.
	 */
	protected void refreshService() {
		initChatService();
		aiService.setStepListener((label, icon) -> {
			SwtUtils.runAsync(() -> {
				if (!isDisposed()) {
					conversationView.startStep(label, icon);
				}
			});
		});
		if (selectedConnection != null) {
			List collections = sourcePanel.getCollections();
			aiService.setConnection(selectedConnection, ((TaskPanelBase) collections.get(0)).getDatabase());
		}
		aiService.flush();
		if (isVisible()) {
			aiService.refresh();
		}
		promptPanel.refreshSources();
		refreshHeader();
	}

	/**
	 * Marks prompt data stale, connects each collection's connection and starts its scan. After
	 * the loop selectedConnection holds the last collection's connection, and the returned future
	 * completes when all scans do, or exceptionally when any fails.
	 */
	private CompletableFuture<Void> scanSources() {
		List<CompletableFuture> futuers = new ArrayList<>();
		PageOptions pageOptions = AiSettings.getPageOptions();
		promptDataStale = true;

		for (TaskPanelBase base : (List<TaskPanelBase>) sourcePanel.getCollections()) {
			selectedConnection = AppWindow.getInstance().getMongoApp().connect(base.getConnectionId(), false);
			sourcePanel.setConnection(selectedConnection);
			futuers.add(scanCollection(base, pageOptions));
		}

		return CompletableFuture.allOf(futuers.toArray(new CompletableFuture[0]));
	}

	/**
	 * Scans are started but not awaited, so refreshSources and stateChanged run before the entries
	 * arrive; the fresh list means collections no longer selected lose their entries.
	 */
	private void rescanSources() {
		PageOptions pageOptions = AiSettings.getPageOptions();
		promptDataList = new ArrayList<>();
		promptDataStale = true;
		for (TaskPanelBase collection : (List<TaskPanelBase>) sourcePanel.getCollections()) {
			selectedConnection = AppWindow.getInstance().getMongoApp().connect(collection.getConnectionId(), false);
			sourcePanel.setConnection(selectedConnection);
			scanCollection(collection, pageOptions);
		}
		promptPanel.refreshSources();
		stateChanged();
	}

	private CompletableFuture scanCollection(TaskPanelBase collection, PageOptions pageOptions) {
		// The first scan without a conversation id takes it from the selected connection, which
		// the caller sets just before.
		if (conversationId == null) {
			conversationId = selectedConnection.getId();
			sourcePanel.setConversationId(conversationId);
		}
		TruncatingDataSource dataSource = new TruncatingDataSource(collection.load(selectedConnection, pageOptions), 10);
		TaskRunner runner = new TaskRunner();
		// The callback turns each scanned document into records and keys the entry by connection
		// id, source, database and collection.
		CompletableFuture future = runner.run(dataSource, (document, records, skipCount) -> {
			try {
				List docs = toRecords((DocumentField) document);
				CollectionKey key = new CollectionKey(collection.getConnectionId(), collection.getSource(), collection.getDatabase(), collection.getCollection());
				PromptDataEntry entry = new PromptDataEntry(key, docs);
				// The earlier entry for the same key is marked selected and merged into the new
				// one through AiSettings.merge, so earlier choices carry over.
				if (scannedSources.get(key) != null) {
					PromptDataEntry prev = ((PromptDataEntry) scannedSources.get(key)).withSelected(true);
					AiSettings.merge(entry, prev);
				}
				scannedSources.put(key, entry);
				// contains relies on PromptDataEntry equality, so an equal entry already in the
				// list is not added twice.
				if (promptDataList.contains(entry) == false) {
					promptDataList.add(entry);
				}
			} catch (Exception e) {
				Logger.error(e, "Schema-scan post-processing failed for '" + collection.getCollection() + "'");
			}

		}, null);
		return future;
	}

	private List toRecords(DocumentField document) {
		return RecordMapper.toRecords(document);
	}

	protected void onAskQuestion() {
		// Stops when the user is not granted the AI_HELPER feature; otherwise the question goes
		// out after any needed scan, the same way ensureScansThenConfigure opens its dialog.
		if (!AppRuntime.promptForFeature(getShell(), Feature.AI_HELPER)) {
			return;
		}
		Telemetry.INSTANCE.logAiHelperAskQuestion(AiSettings.getCallerId(caller));
		if (hasNewCollections()) {
			promptPanel.setLoaded(false);
			promptPanel.setInputEnabled(false);
			scanSources()
					.thenRun(() -> SwtUtils.runAsyncOrNow(() -> {
						if (SwtUtils.isDisposedControl(this)) {
							return;
						}
						sendQuestion();
						promptPanel.setLoaded(true);
						promptPanel.setInputEnabled(true);
					}))
					.exceptionally(e -> {
						Logger.error(e);
						SwtUtils.runAsyncOrNow(() -> {
							MessageDialogs.showThrowableDialog(getShell(), "Error", e);
							if (!SwtUtils.isDisposedControl(this)) {
								promptPanel.setLoaded(true);
								promptPanel.setInputEnabled(true);
							}
						});
						return null;
					});
		} else {
			sendQuestion();
		}
	}

	/**
	 * Order matters: checks come first, then the question is shown and the input cleared,
	 * generation starts and sending is disabled until showResponse enables it again.
	 */
	protected void sendQuestion() {
		promptPanel.clearErrors();
		if (hasUnscannedCollections()) {
			return;
		}

		String question = promptPanel.getQuestion();
		if (StringUtils.isBlank(question)) {
			promptPanel.showValidation(true);
			return;
		}

		ensurePromptData();
		String promptString = buildPrompt();

		RequestBuilder builder = new RequestBuilder()
				.withSystemPrompt(promptString)
				.withQuestion(question);
		// A request that is null, has no inner request or fails isValid leaves the question in the
		// input and only shows validation.
		if (!isRequestValid(new ChatRequest(builder))) {
			promptPanel.showValidation(true);
			return;
		}
		conversationView.addMessage(new ChatEntry(question, true));
		promptPanel.setText("");

		conversationView.setGenerating(true);
		setSendEnabled(false);

		// The token is taken from the counter's current value; showResponse checks it against the
		// counter before showing anything.
		RequestToken request = RequestToken.create(requestCounter);

		askOpenAI(builder, request);
	}

	private boolean isRequestValid(ChatRequest aiRequest) {
		if (aiRequest == null || aiRequest.getRequest() == null) {
			return false;
		} else if (!aiRequest.isValid()) {
			return false;
		}
		return true;
	}

	@NotNull
	protected String buildPrompt() {
		// promptData must be set; sendQuestion calls ensurePromptData right before this.
		String prompt = promptData.getPromptText();
		String promptPrefix = AiSettings.getPromptPrefix(caller.getClass());
		prompt = promptPrefix + prompt;
		return prompt;
	}

	protected void askOpenAI(RequestBuilder builder, RequestToken request) {
		// The call runs on a worker thread. The finally block runs after every return, so
		// showResponse always gets the result or the error text, and the error is an empty string
		// on success.
		new WorkerThread(() -> {
			String result = null;
			String error = "";
			try {
				result = aiService.send(builder);
				if (result != null) {
					return;
				}
			} catch (UncheckedIOException e) {
				error = e.getMessage() + "\n" + PROXY_HINT;
				// A message containing the Netty NotSslRecordException class name replaces the
				// whole error with a short secure-connection text plus the proxy hint.
				boolean sslHandshakeFailed = e.getMessage().contains("io.netty.handler.ssl.NotSslRecordException");
				if (sslHandshakeFailed) {
					error = "Secure connection failed: " + PROXY_HINT;
				}
				return;
			} catch (Exception e) {
				error = e.getMessage();
				return;
			} finally {
				showResponse(new CopyMode(result, error, request));
			}
		}, "AiHelpComposite::askOpenAI").start();
	}

	private void showResponse(CopyMode mode) {
		// Runs on the UI thread, so both worker results and errors are shown there.
		SwtUtils.runAsync(() -> {
			// Ignore responses to requests superseded by a newer one or a cleared conversation
			if (!mode.getCounter().matches(requestCounter)) return;
			// Errors are logged to telemetry, shown in a dialog and also added to the
			// conversation, after any pending step summary.
			if (mode.hasError()) {
				String s = mode.getErrorMessage();
				Telemetry.INSTANCE.logAiHelperError(AiSettings.getCallerId(caller), s);
				SwtUtils.runSafely(this, (Runnable) () -> {
					MessageDialogs.showErrorMessage(getShell(), "Something went wrong", s);
					conversationView.setGenerating(false);
					replayPending();
					conversationView.addMessage(new ChatEntry(s, false));
				});
			} else if (!isDisposed()) {
				conversationView.setGenerating(false);
				replayPending();
				String answer = mode.getContent();
				answer = null != answer ? answer.trim() : "";
				// Premium and enterprise licenses get the answer formatted by
				// AiSettings.formatResponse with the selected collections, database name and
				// caller; others get the trimmed text.
				if (AppRuntime.getLicenseInfo().isPremium() || AppRuntime.getLicenseInfo().isEnterprise()) {
					answer = AiSettings.formatResponse(mode.getContent(), sourcePanel.getCollections(), getDatabaseName(), caller);
				}
				conversationView.addMessage(new ChatEntry(answer, false));
			}
			// Runs after both branches, so sending is enabled again whether the request failed or
			// succeeded.
			if (!isDisposed()) {
				promptPanel.showValidation(true);
				promptPanel.layoutPanel();
				setSendEnabled(true);
			}
		});
	}

	private void replayPending() {
		// A summary of the progress steps collected while generating goes in as its own message
		// ahead of the answer or error.
		String pendingSummary = conversationView.takeStepsSummary();
		if (null != pendingSummary) {
			conversationView.addMessage(new ChatEntry(pendingSummary, false));
		}
	}

	protected Color getHoverBackground() {
		Color base = Theme.get("primary-background", ColorUtils.rgb(227, 227, 227));
		// In dark mode each channel is raised by 6, so a background of (30, 30, 30) becomes (36,
		// 36, 36); light mode keeps the theme color.
		int delta = Theme2.CURRENT.isDarkMode() ? 6 : 0;
		return ColorUtils.rgbSafe(base.getRed() + delta, base.getGreen() + delta, base.getBlue() + delta);
	}

	public void updateSourceLabel() {
		if (sourcePanel == null) {
			return;
		}

		StyledString st = new StyledString();
		ImportDescriptor selection = sourcePanel.getSelection();
		// Shows "Source : src > db > coll", with any null part left empty.
		st.append("Source : ").append(null != selection.getSource() ? selection.getSource() : "")
				.append(" > ").append(null != selection.getDatabase() ? selection.getDatabase() : "")
				.append(" > ").append(null != selection.getCollection() ? selection.getCollection() : "");

		StyleRange range = new StyleRange();
		range.start = 0;
		// The bold range covers the 8 characters of "Source :", so the following space is not
		// bold.
		range.length = "Source :".length();
		range.fontStyle = SWT.BOLD;
		StyledTextUtils.applyRange(st, range);

		conversationView.addStyledNote(st);
	}

	public String getDatabaseName() {
		if (sourcePanel == null) {
			return null;
		}
		return sourcePanel.getSelection().getDatabase();
	}

	/**
	 * Unlike hasNewCollections, this one reports the first collection without a matching entry in
	 * an error dialog and sets validation off before returning true; with no collections it
	 * returns false.
	 */
	protected boolean hasUnscannedCollections() {
		if (sourcePanel == null) {
			return false;
		}

		for (TaskPanelBase collection : (List<TaskPanelBase>) sourcePanel.getCollections()) {
			boolean exists = ((List<PromptDataEntry>) promptDataList).stream().anyMatch(p -> AiSettings.matchesCollection(p.getKey(), collection));
			if (!exists) {
				MessageDialogs.showErrorMessage(getShell(), "Collection Scanning in progress", "The collection " + collection.getCollection() + " has still not been scanned.");
				promptPanel.showValidation(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same matching as hasUnscannedCollections, but it has no UI side effects, so it is used to
	 * decide whether a scan is needed first.
	 */
	protected boolean hasNewCollections() {
		if (sourcePanel == null) {
			return false;
		}

		for (TaskPanelBase collection : (List<TaskPanelBase>) sourcePanel.getCollections()) {
			boolean exists = ((List<PromptDataEntry>) promptDataList).stream().anyMatch(p -> AiSettings.matchesCollection(p.getKey(), collection));
			if (!exists) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The conversation id and service connection are updated on every call. The source panel's
	 * collections are replaced by this one collection only for a non-null source and a non-empty
	 * collection name.
	 */
	public void setSource(Connection connection, String source, String collection) {
		conversationId = connection.getId();
		sourcePanel.setConversationId(conversationId);
		if (aiService != null && connection != null) {
			aiService.setConnection(connection, source);
		}
		if (isValidSource(source, collection)) {
			if (aiService != null) {
				aiService.flush();
			}
			this.selectedConnection = connection;
			sourcePanel.setConnection(this.selectedConnection);
			TaskPanelBase base = new TaskPanelBase(connection.getId(), source, collection);
			sourcePanel.getCollections().clear();
			sourcePanel.getCollections().add(base);
			sourcePanel.setSelection(this.selectedConnection, source, collection);
			if (AppSettings.getInstance().isAutoScanEnabled()) {
				rescanSources();
			}
			promptPanel.refreshSources();
		}
		stateChanged();
	}

	private boolean isValidSource(String source, String collection) {
		// An empty source passes; only a null source or an empty or null collection name is
		// refused.
		return source != null && collection != null && !collection.isEmpty();
	}

	/**
	 * Writes the keys the restoring constructor reads; prompt data is an empty map when none
	 * exists, which restore then skips.
	 */
	public AiHelpState saveState() {
		AiHelpState state = new AiHelpState();
		state.put("question", promptPanel.getQuestionText());
		state.put("promptDataInfo", null != promptData ? promptData.toMap() : Collections.emptyMap());
		state.put("conversations", (List) conversationView.getMessages().stream().map(ChatEntry::toMap).collect(Collectors.toList()));
		if (conversationId != null) {
			state.put("uuid", conversationId);
		}

		List collections = sourcePanel.getCollections();
		// The database and collection names are written only when the first collection has a
		// database, matching the restore, which needs both keys.
		if (!collections.isEmpty()) {
			if (((TaskPanelBase) collections.get(0)).getDatabase() != null) {
				state.put("database", ((TaskPanelBase) collections.get(0)).getDatabase());
				state.put("collections", (List) ((List<TaskPanelBase>) collections)
						.stream()
						.map(TaskPanelBase::getCollection)
						.collect(Collectors.toList()));
			}
		}
		return state;
	}

	protected void applyLayout() {
		setLayout(GridLayoutBuilder.create().columns(1).spacing(1, 1).margin(0, 0).build());
	}

	private void applyBackgroundAndBorder(Composite control) {
		applyBackground(control);
		addBorderPainter(control);
	}

	private void applyBackground(Composite control) {
		control.setBackground(getHoverBackground());
	}

	private void applyControlBackground(Control control) {
		control.setBackground(getHoverBackground());
	}

	private void addBorderPainter(Composite control) {
		control.addPaintListener(e -> {
			SwtUtils.drawBorderSides(e.gc, control, AiHelperColors.BORDER, false, true, false, false);
		});
	}

	protected boolean showStatus() {
		return true;
	}

	protected boolean hasSourcePanel() {
		return true;
	}

	protected boolean allowPopOut() {
		return true;
	}

	@Override
	public TabDescriptorBase getState() {
		return saveState();
	}

	/**
	 * The tab's sash gave the helper a new share (weight) of its area: the conversation is laid out for the width
	 * the helper has now.
	 */
	public void setWeight(int weight) {
		// Only a positive weight on a live panel matters; the value itself is not used, and the
		// width comes from the current client area.
		if (SwtUtils.isDisposedControl(this) || weight <= 0) {
			return;
		}
		resize(getClientArea().width);
		layout(true, true);
	}
}
