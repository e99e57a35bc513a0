/*
 * Hosts the global AI helper panel, keeping several chat conversations and switching, creating and
 * deleting them while one stays current. The constructor builds widgets and collaborators in a
 * fixed order, since each takes references to those built before it, then registers the first
 * conversation with the session manager, index and event bridge. The field currentConversationId
 * is the shared key read through lambdas by the chat panel, state holder and event filter. Most
 * edits end in scheduleRefresh, which hands a save request to the SaveGuard built around
 * persistState. Conversation changes run inside runWithoutSave so intermediate steps are not
 * saved.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.chatGPT.AiHelperRequest;
import t3.eldanex.gui.chatGPT.AiSettings;
import t3.eldanex.gui.chatGPT.memory.ConversationRegistry;
import t3.eldanex.gui.chatGPT.response.rendering.ContentRenderer;
import t3.eldanex.gui.chatGPT.response.rendering.ResponseRenderer;
import t3.mcp.client.McpConnector;
import app.utils.FeatureFlag;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tabs.ComponentParams;
import t3.utils.persistence.ComponentRegistry;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.settings.events.EventBus;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

public class GlobalAiHelpComposite extends Composite implements Persistable {

    /**
     * Public constant; no code in this class reads it.
     */
    public static final String SETTINGS_REVIEW_MESSAGE = "To continue, please review and correct your proxy settings and AI Helper configuration.";
	private static final String AI_HELPER_TITLE = "AI Helper";
	private static final String DELETE_CONVERSATION_TITLE = "Delete conversation";
	private static final String CREATE_CONVERSATION_TITLE = "Create new conversation";
	protected static final String COMPOSITE_KEY = "GlobalAiHelpComposite";
	private static final String REVIEW_PROMPT_TITLE = "Review prompt data";
    /**
     * SWT cursors hold an OS resource, so the dispose listener frees this one when the composite
     * goes away.
     */
    protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
    protected final AiHelperPanel2 messagePanel;
    protected final ChatInputPanel inputPanel;
    protected final Composite contentArea;
    protected final TreeSectionBuilder headerBar;
    /**
     * Starts as a fresh random id, so a new composite always begins with a conversation key before
     * any session is stored.
     */
    private String currentConversationId = UUID.randomUUID().toString();
    private final ChatMemoryStore chatMemory = new ChatMemoryStore();
    private final TabRegistry conversationIndex = new TabRegistry();
    /**
     * Requests made through scheduleRefresh end up in persistState through this guard, and
     * runWithoutSave routes actions through the same guard.
     */
    private final SaveGuard deferredRunner = new SaveGuard(this::persistState);
    private SessionManager sessionManager;
  
    protected Consumer messageSink;
    protected Runnable onCloseCallback;
    protected boolean busy = false;
    private ConversationHistory conversationHistory;
	private PromptDataSource dataSource;
	private SideDialog sideDialog;
	private AiHelperPanel helperController;
	ChatPanel chatPanel;
	private ChatPanelController chatPanelController;
	private QueryRouter queryRouter;
	private StateHolder stateHolder;
	private FocusWatcher focusWatcher;
	private ContextProvider contextProvider;
	private ActionHandler actionHandler;
	/**
	 * Kept in a field because each evaluation of a method reference yields a new object. The
	 * identical instance must be passed to both addAiRequestListener and removeAiRequestListener.
	 */
	private final Consumer onAiResponse = (Consumer<AiHelperRequest>) this::handleInsertRequest;
	/**
	 * Same single instance is added to and removed from McpConnector, so the listener can actually
	 * be deregistered on dispose.
	 */
	private final Consumer onConversationSelected = (Consumer<UUID>)this::selectConversation;
	private EventBridge eventBridge;

    @Override
    public boolean isAlwaysActive() {
    	return true;
    }

    @Override
    public String getCompositeKey() {
        return COMPOSITE_KEY;
    }

    /**
     * Restore path used by Persistable.restore. It reads widgets and callbacks from params, with
     * no-op defaults for a missing callback or onClose and this class as the default caller. The
     * saved state is applied only after the full constructor has built stateHolder.
     */
    public GlobalAiHelpComposite(PasswordConversionHandler state, ComponentParams params) {
		this(
				(Composite) params.get("parent"),
				params.get("callback") != null ? (Consumer)params.get("callback") : safe -> {},
				params.get("onClose") != null ? (Runnable)params.get("onClose") : () -> {},
				params.get("caller") != null ? params.get("caller") : GlobalAiHelpComposite.class);
		// stateHolder exists only after the chained constructor ran initConversationState, so
		// restore must come after this().
		this.stateHolder.restore(state);
		this.initFromParams(params);
	}

	private void initFromParams(ComponentParams params) {
		var appWindow = (AppWindow)params.get("appWindow");
		if(appWindow != null) {
			this.attachToWindow(appWindow);
		}
	}
 
    /**
     * When helperController exists, its close item is removed. The window then forwards AI
     * requests to handleInsertRequest until this composite is disposed.
     */
    private void attachToWindow(AppWindow appWindow) {
		if ( this.helperController != null ) {
			this.helperController.disposeCloseItem();
		}
        appWindow.addAiRequestListener(this.onAiResponse);
        // deregister on dispose to avoid leaking the listener
        this.addDisposeListener(e -> {
        	appWindow.removeAiRequestListener(this.onAiResponse);
        });
    }

    public GlobalAiHelpComposite(Composite parent, AppWindow appWindow) {
        this(parent, (Consumer<String>) safe -> {}, () -> {}, GlobalAiHelpComposite.class);
        this.attachToWindow(appWindow);
    }

    /**
     * Order matters throughout. The dispose handler goes first, so everything below it null-checks
     * its targets. Message and review panels come before the data source that takes the review
     * panel. The action handler must exist before initSideDialog builds method references to it,
     * and the first session is saved once sessionManager exists.
     */
    public GlobalAiHelpComposite(Composite parent, Consumer safeChatSink, Runnable callback, Object callerObject) {
        super(parent, SWT.NONE);
        // Library init is repeated in getOrCreate as well, so every construction path runs it.
        ComponentHelper.initLibrary();
        registerDisposeHandler();
        this.messageSink = safeChatSink;
        this.onCloseCallback = callback;

        registerWithHost();

        this.contentArea = ComponentHelper.createContentArea(this);
        this.headerBar   = ComponentHelper.createHeaderBar(AI_HELPER_TITLE);
        // The initial id enters the conversation index here, before the session manager stores its
        // session.
        conversationIndex.add(ConversationId.of(currentConversationId));
        this.helperController = new AiHelperPanel(new HelperControllerArgs(this,this.contentArea,this.handCursor,this.headerBar,this::requestNewConversation,() -> callback.run(),ComponentHelper::bindShell,ComponentHelper::showPanel,safe -> this.busy = safe,this::getCurrentSession,this::selectConversationById,this::updateTitle,this::deleteCurrentConversation));
        this.helperController.buildUi();
        this.messagePanel = this.createInputBox(callerObject);
        this.inputPanel = this.createReviewPanel();
        this.initDataSource();
        this.initHistoryPanel();
        this.initEventBridge();
        this.initChatPanel();
        this.initStatusBar();
        this.initSessionManager();
        // Stores the initial conversation so chatMemory and the index know it before it is
        // selected.
        sessionManager.saveSession(ConversationId.of(currentConversationId));
        conversationIndex.select(currentConversationId);
        this.initQueryRouter();
        this.initConversationState();
        this.initContextProvider();
        this.initActionHandler();
        this.initSideDialog();
        subscribeToStores();
        // From here on, conversation selections reported by McpConnector reach selectConversation.
        McpConnector.getInstance().addConversationListener(this.onConversationSelected);
        refreshLayout();
    }
    
    /**
     * The state holder reads and writes currentConversationId only through the supplier and setter
     * lambdas, so it always sees the live value rather than a copy.
     */
    private void initConversationState() {
		this.stateHolder = new StateHolder(
				new StateHolderArgs(
						this.inputPanel,
						this.messagePanel,
						this.dataSource,
						this.conversationHistory,
						this.chatPanelController,
						this.chatPanel,
						() -> this.currentConversationId,
						this::getCurrentSession,
						this::getConversationIds,
						this::onSelectionChanged,
						safe -> this.currentConversationId = safe,
						this::refreshLayout,
						this::runWithoutSave,
						this::syncPromptSession,
						this::showReviewPrompt));
	}

	private void initSessionManager() {
		// Each supplier null-checks its collaborator, because sessions may be saved before the
		// data source, history, controller or review panel are built. In that case they yield
		// empty lists, empty maps, null or false.
		this.sessionManager = new SessionManager(
				new SessionManagerArgs(
						this.chatMemory,this.conversationIndex,this.messagePanel::getMessages,() -> this.dataSource !=null?this.dataSource.getSelectedEntries():List.of(),() -> this.dataSource!=null?(FilterTarget)this.dataSource.findFilterTarget().orElse(null):null,
						() -> this.conversationHistory !=null?this.conversationHistory.getEntries():Map.of(),
						() -> this.chatPanelController!=null?this.chatPanelController.isChecked():false,
						() -> this.inputPanel != null ? this.inputPanel.getRawPromptText():null, System::currentTimeMillis));
	}

	private void initStatusBar() {
		// The action callback is a lambda, not a method reference, so actionHandler is looked up
		// only when it fires; initActionHandler runs later in the constructor.
		this.chatPanelController = new ChatPanelController(
				new ChatPanelContext(this.contentArea,this,this.dataSource,this.conversationHistory,() -> {
					this.showReviewPrompt();
					this.scheduleRefresh();
					if(this.sideDialog!=null) { this.sideDialog.refresh(); }
				},() -> this.actionHandler.performAction()));
		// Places the controller panel above the review panel inside contentArea.
		this.chatPanelController.getPanel().moveAbove(this.inputPanel);
		this.chatPanelController.initialize();
	}

	private void initContextProvider() {
		this.contextProvider = new ContextProvider(this.conversationHistory,this.chatPanelController);
	}

	private void initActionHandler() {
		this.actionHandler = new ActionHandler(
				new ActionHandlerArgs(this.dataSource,this.conversationHistory,this.chatPanelController,() -> this.sideDialog,this::showReviewPrompt,this::scheduleRefresh,this::persistAndReset));
	}

	/**
	 * Registered as the first step of construction, so any field may still be null when disposal
	 * runs; hence each check. Order on dispose: cancel any running request, close the bridge,
	 * clear every session id held in chatMemory from ConversationRegistry, drop the MCP listener,
	 * stop the focus watcher, then free the cursor and side dialog.
	 */
	private void registerDisposeHandler() {
        this.addListener(SWT.Dispose, (Event e) -> {
			if(this.chatPanel!=null && this.chatPanel.isRequestRunning()) {
				this.chatPanel.cancelRequest();
			}
			if(this.eventBridge != null) {
				this.eventBridge.close();
			}
            List<String> activeSessionIds = this.chatMemory.getSessionIds();
            Logger.debug("Disposing GlobalAiHelpComposite — cleaning {} session(s) from ChatMemoryStore",
                    activeSessionIds.size());
            activeSessionIds.forEach(ConversationRegistry::clearSession);
    		  McpConnector.getInstance().removeConversationListener(this.onConversationSelected);
            this.disposeFocusWatcher();
            this.handCursor.dispose();
			if(this.sideDialog!=null) {
				this.sideDialog.dispose();
			}
        });
    }

    private void registerWithHost() {
        ComponentHelper.attachToHost(this);
    }

    /**
     * Rendered responses also pass their draw-graph input to applyDrawGraphInput for optional
     * telemetry. Text sent back by the panel goes to routeResponse.
     */
    private AiHelperPanel2 createInputBox(Object callerObject) {
    	ContentRenderer r = (i, p) -> ResponseRenderer.render(i, p, this::applyDrawGraphInput);
        AiHelperPanel2 aiHelperPanel = new AiHelperPanel2(this.contentArea,this::scheduleRefresh,(Consumer<String>) this::routeResponse,callerObject,r);
        aiHelperPanel.setLayout(GridLayoutBuilder.fillDefaults().build());
        aiHelperPanel.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true,true).build());
        aiHelperPanel.setChatHint(true);
        return aiHelperPanel;
    }

    private ChatInputPanel createReviewPanel() {
        ChatInputPanel sj = this.createReviewPanelWidget();
        // Height is computed for five lines of text; the panel grabs horizontal space only.
        sj.setLayoutData(GridDataBuilder.create().align(4, 4).hint(-1,sj.computeHeightForLines(new SizeHint(5))).grab(true, false)
                                                     .build());
        return sj;
    }

    private void initDataSource() {
		// Each filter-target change resets the prompt label, syncs the controller panel,
		// invalidates history and schedules a save. Null checks cover calls made before those
		// collaborators are built.
		this.dataSource = new PromptDataSource(this.inputPanel,(Consumer<FilterTarget>)n -> {
			this.showReviewPrompt();
			if(this.chatPanelController!=null) {
				this.chatPanelController.syncPanel();
			}
			if(this.conversationHistory!=null) {
				this.conversationHistory.invalidate();
			}
			this.scheduleRefresh();
		});
    }

    private void initHistoryPanel() {
		this.conversationHistory = new ConversationHistory(this.contentArea,this.inputPanel,this.dataSource);
    }

	private void initChatPanel() {
		this.chatPanel = new ChatPanel(
				new ChatPanelArgs(
						this.inputPanel,this.messagePanel,() -> this.currentConversationId,this::scheduleRefresh,this::refreshController,this::getContextText,this::getShell,this::isDisposed,this::isVisible,
						(Consumer<Boolean>)this::setLoading,
						() -> this.dataSource != null ? this.dataSource.getPromptItems():List.of(),
						(Consumer<String>)this::publishQuery));
	}
	
	/**
	 * The filter passes only events whose id matches the current conversation; a null id is
	 * rejected. Example: an event for conversation A arriving after a switch to B is dropped.
	 */
	private void initEventBridge() {
		// Create source
		var eventSource = new EventSource(new EventSourceFactory(),() -> AiPreferences.getInstance().getModelName());
		// Create bridge
		this.eventBridge = new EventBridge(eventSource,this::onSessionEvent,id -> id != null && id.value().equals(this.currentConversationId));
		// Register current session
		this.eventBridge.register(ConversationId.of(currentConversationId));
	}
	
	// publishes the query through the event bridge
	private void publishQuery(String prompt) {
		if(this.eventBridge==null) { return; }
	    this.eventBridge.publish(
	            ConversationId.of(this.currentConversationId),
	            prompt);
	}
	
	/**
	 * Stores a title reported by the bridge. It is ignored for null input and after disposal, and
	 * before the session manager exists.
	 */
	private void onSessionEvent(ConversationId id,ConversationTitle title) {
		if(id == null || title==null) {
			return;
		}
		if(this.isDisposed() || this.sessionManager==null) {
			return;
		}
		this.sessionManager.setTitle(id,title);
		this.refreshController();
		this.scheduleRefresh();
	}

    private void handleInsertRequest(AiHelperRequest r) {
        this.insertText(r.getText());
    }

    /**
     * Responses are dropped with a warning while the AI_HELPER_GLOBAL flag is off; otherwise the
     * router resolves where the text goes using the data source's routing context and items.
     */
    private void routeResponse(String rawQueryText) {
        if ( !FeatureFlag.AI_HELPER_GLOBAL.isEnabled() ) {
            Logger.warn("GlobalAiHelper: 'Change Query' triggered but feature flag is disabled.");
            return;
        }
        Logger.info("GlobalAiHelper: handling AI response with context-aware routing");
        this.queryRouter.route(rawQueryText);
    }

    private void initQueryRouter() {
		this.queryRouter = new QueryRouter(() -> this.dataSource != null ? this.dataSource.getRoutingContext():null,
				() -> this.dataSource != null ? this.dataSource.getItems():List.of());
    }

    /**
     * Single column with no margins or spacing, so child panels fill the composite edge to edge.
     */
    protected void applyLayout() {
        this.setLayout(GridLayoutBuilder.fillDefaults().numColumns(1)
                                         .margins(0, 0)
                                         .spacing(0, 0)
                                         .build());
    }

    /**
     * Tries to rebuild from the state saved under COMPOSITE_KEY. Only when restore returns null is
     * a fresh instance built, and only that fresh instance gets initialize(); the restored path
     * relies on stateHolder.restore instead.
     */
    public static GlobalAiHelpComposite getOrCreate(Composite parent, AppWindow appWindow) {
        ComponentHelper.initLibrary();
        TabDescriptorBase state = ComponentRegistry.getInstance().getState(COMPOSITE_KEY);
        ComponentParams params = new ComponentParams("parent", parent, "appWindow", appWindow);
        GlobalAiHelpComposite r = (GlobalAiHelpComposite) Persistable.restore(GlobalAiHelpComposite.class, state, params);
        if ( r == null ) {
             r = new GlobalAiHelpComposite(parent, appWindow);
            r.initialize();
        }
        return r;
    }

    public static String getSubordinateStateKey() {
    	return "globalAiHelpComposite";
    }
    
    private void subscribeToStores() {
    	EventBus.getInstance().addListener(evt -> this.onStoreChanged(), this);
    	AiPreferences.getInstance().addListener(evt -> this.onStoreChanged(), this);
    }
    
    /**
     * Runs on any event-bus or AI-preference change. It refreshes the model subtitle (empty when
     * no model name), layout and chat settings, and logs any exception so a failing refresh does
     * not propagate out of the listener.
     */
    private void onStoreChanged() {
    	try {
	    	if (this.headerBar != null) {
	            String newModel = AiPreferences.getInstance().getModelName();
	            this.headerBar.setSubtitle(newModel != null ? newModel : "");
	        }
	    	this.refreshLayout();
	    	this.refreshSettings();
    	} catch(Exception e) {
    		Logger.error("Exception during execution of property change listener of AISettingsStore");
    		Logger.error(e);
    	}
    }
    
    public void requestNewConversation() {
        this.createConversation(ResultAction.LOG_RESULT);
    }

    /**
     * Flow: ask before evicting, save the outgoing conversation, drop the evicted one, then
     * create, register and select the new id and reset the panels. Telemetry is written only for
     * LOG_RESULT. Example: with 3 kept conversations and no eviction candidate, SUCCESS is logged
     * with 3 and the size after the add.
     */
    private void createConversation(ResultAction resultAction) {
        int sizeBefore = this.chatMemory.size();
        Optional<ConversationEntry> toEvict = this.chatMemory.findEvictionCandidate();
        // When the user declines the eviction, nothing changes and the sizes logged before and
        // after are equal.
        if(toEvict.isPresent() && !this.confirmEviction(toEvict.get())) {
            if ( resultAction == ResultAction.LOG_RESULT ) {
                Telemetry.INSTANCE.logAiHelperGlobalNewConversation(
                        "CANCELLED",sizeBefore,sizeBefore);
            }
            return;
        }
        // The outgoing conversation, if still kept, is saved before currentConversationId changes,
        // while the id still refers to it.
        if (this.chatMemory.contains(ConversationId.of(this.currentConversationId))) {
            sessionManager.saveSession(ConversationId.of(this.currentConversationId));
        }
        // create new conversation
        String oldConversationId = this.currentConversationId;
        // Eviction unregisters the old id from the bridge, removes its session and clears it from
        // ConversationRegistry.
        toEvict.ifPresent(nx -> {
        	if (this.eventBridge != null) {
        		this.eventBridge.unregister(ConversationId.of(nx.getId()));
        	}
            this.sessionManager.removeSession(ConversationId.of(nx.getId()));
            ConversationRegistry.clearSession((String)nx.getId());
        });
        String newConversationId = UUID.randomUUID().toString();
        if (eventBridge != null) {
        	// The bridge moves from the old id to the new one before currentConversationId
        	// changes, while oldConversationId is still at hand.
        	eventBridge.transfer(ConversationId.of(oldConversationId),ConversationId.of(newConversationId));
        }
        chatMemory.add(ConversationId.of(newConversationId));
        this.currentConversationId = newConversationId;
        // Called after the id update, so the data source's sync is scoped to the new conversation.
        this.syncPromptSession();
        if (eventBridge != null) {
        	eventBridge.register(ConversationId.of(newConversationId));
        }
        this.conversationIndex.select(newConversationId);
        this.conversationIndex.add(this.sessionManager.createSummary(
                ConversationId.of(newConversationId)));
        this.sessionManager.resetActiveState();
        this.chatPanel.resetConversation();
        // Deferred to a later UI cycle through SwtUtils.asyncExec.
        SwtUtils.asyncExec(this::refreshController);
        if ( resultAction == ResultAction.LOG_RESULT ) {
            Telemetry.INSTANCE.logAiHelperGlobalNewConversation(
                    "SUCCESS",sizeBefore,this.chatMemory.size());
        }
    }

    /**
     * The dialog names the conversation to be removed and states a limit of 10. The decision is
     * logged with the current size and 10, and the result is returned to createConversation.
     */
    private boolean confirmEviction(ConversationEntry victim) {
        String rawTitle = this.resolveDisplayTitle(ConversationId.of(victim.getId()),ConversationTitle.of(victim.title()));
        String formattedTitle = TitleFormatter.abbreviate(rawTitle);
        String message = String.format("Creating a new conversation will remove \"%s\" because the %d-conversation limit is reached. Continue?",formattedTitle,Integer.valueOf(10));
        boolean confirmed = MessageDialogs.confirm(this.getShell(),CREATE_CONVERSATION_TITLE,message);
        Telemetry.INSTANCE.logAiHelperGlobalEvictionPromptDecision(
                confirmed?"CONFIRMED":"CANCELLED",this.chatMemory.size(),10);
        return confirmed;
    }

    protected String getContextText() {
    	return this.contextProvider.getContextText();
    }

    private void refreshHistoryView() {
		this.conversationHistory.refreshView();
    }

    protected ChatInputPanel createReviewPanelWidget() {
        return new ReviewPanelFactory(this,this.contentArea,new ReviewPanelArgs(
        		this::persistAndReset,this::stopGeneration,this::scheduleRefresh,
        		this::refreshHistoryView),REVIEW_PROMPT_TITLE);
    }

	private void initSideDialog() {
		this.sideDialog = new SideDialog(new SideDialogArgs(this.inputPanel,this.getShell(),this.dataSource,this.chatPanelController,this.actionHandler::applyFilter,(Consumer<UUID>)this::selectConversation,this::refreshDataSource));
		this.sideDialog.initialize();
		this.sideDialog.attach();
		this.initFocusWatcher();
		this.inputPanel.setKeyHandler(this.actionHandler::handleKey);
		this.inputPanel.setSubmitHandler(this.actionHandler::submit);
		this.showReviewPrompt();
	}
	/**
	 * Ignored during application shutdown or once this composite or its review panel is disposed.
	 */
	private void selectConversation(UUID id) {
		if(shouldSkipUpdate()) return;
	    this.dataSource.select(id);
	}
	/**
	 * Starts at most one watcher; it keeps running only while neither this composite nor the
	 * review panel is disposed.
	 */
	private void initFocusWatcher() {
		if ( this.focusWatcher != null ) {
            return;
        }
        this.focusWatcher = new FocusWatcher(
                this.dataSource,
                () -> !SwtUtils.isDisposed(this) && !SwtUtils.isDisposed(this.inputPanel));
        this.focusWatcher.start();
	}

    private void disposeFocusWatcher() {
        if ( this.focusWatcher != null ) {
            this.focusWatcher.close();
            this.focusWatcher = null;
        }
    }

    /**
     * True if any one holds: the application window is shutting down, this composite is disposed,
     * or the review panel is disposed.
     */
    private boolean shouldSkipUpdate() {
        AppWindow appWindow = AppWindow.getInstance();
        boolean skip = appWindow != null && appWindow.isShuttingDown();
		skip |= this.isDisposed();
		skip |= SwtUtils.isDisposed(this.inputPanel);
		return skip;
	}

	private void refreshPromptData() {
		this.syncPromptSession();
	}

	public void setActiveConversation(UUID id) {
		if(this.dataSource==null) { return; }
		this.dataSource.setActive(id);
	}

	private void refreshDataSource() {
		this.dataSource.reload();
	}

	private void showReviewPrompt() {
		this.inputPanel.setPromptLabel(REVIEW_PROMPT_TITLE);
	}

	protected void setLoading(boolean loading) {
		if(this.helperController != null) {
			this.helperController.setNewItemEnabled(!loading);
		}
	}

	public void reloadChat() {
		this.chatPanel.reload();
	}

    /**
     * Blank text is ignored. The update runs later on the UI thread, so the panel's disposal is
     * checked again inside the runnable.
     */
    public void insertText(String text) {
        if ( StringUtils.isBlank(text) ) {
            return;
        }
        SwtUtils.asyncExec(() -> {
        	if(SwtUtils.isDisposed(GlobalAiHelpComposite.this.inputPanel)) { return; }
        	GlobalAiHelpComposite.this.inputPanel.setPromptText(text);
        	GlobalAiHelpComposite.this.inputPanel.focusInput();
        	GlobalAiHelpComposite.this.inputPanel.refreshButtons();
        });
    }

    private void refreshSettings() {
		this.chatPanel.applySettings();
	}

	private void refreshController() {
		if(this.helperController != null) {
			this.helperController.reloadConversation();
		}
	}

	private CollectionGroup getCurrentSession() {
		return this.sessionManager.getCollections(ConversationId.of(currentConversationId));
	}

	private void selectConversationById(String conversationId) {
		this.switchSession(ConversationId.of(conversationId));
	}

	/**
	 * Switches to a different conversation by ID.<br>
	 * Disconnects from the current conversation, connects to the target, saves the current state, loads and displays the target conversation.
	 */
	private void switchSession(ConversationId conversationId) {
		if(conversationId == null || !this.chatMemory.contains(conversationId) || conversationId.value().equals(currentConversationId)) {
			return;
		}
		this.deferredRunner.runWithoutSave(() -> {
			// A running request is cancelled before the switch.
			if(this.chatPanel.isRequestRunning()) {
				this.chatPanel.cancelRequest();
			}
			String oldId = this.currentConversationId;
			if (this.eventBridge != null) {
				this.eventBridge.transfer(ConversationId.of(oldId),conversationId);
			}
			ChatSession bt = this.sessionManager.switchSession(ConversationId.of(oldId),conversationId);
			this.currentConversationId = conversationId.value();
			this.applyConversation(bt);
			this.refreshController();
			this.scheduleRefresh();
		});
	}

    private void scheduleRefresh() {
        this.deferredRunner.requestSave();
    }

    /**
     * The bridge cancels title updates for the current conversation before the given title is
     * stored.
     */
    void updateTitle(String newTitle) {
		if (this.eventBridge != null) {
			this.eventBridge.cancelTitleUpdates(ConversationId.of(currentConversationId));
		}
        this.sessionManager.setTitle(ConversationId.of(currentConversationId),ConversationTitle.of(newTitle));
        this.refreshController();
    }

    private void deleteCurrentConversation() {
		this.deleteConversation(ConversationId.of(this.currentConversationId));
	}

	/**
	 * Outcomes are logged as NO_OP for a null or unknown id, CANCELLED when the user declines, and
	 * SUCCESS otherwise, each with the sizes before and after.
	 */
	private void deleteConversation(ConversationId conversationId) {
        int sizeBefore = this.chatMemory.size();
        if(conversationId == null) {
            Telemetry.INSTANCE.logAiHelperGlobalDeleteConversation(
                    "NO_OP",sizeBefore,sizeBefore);
            return;
        }
        if(!this.chatMemory.contains(conversationId)) {
            Telemetry.INSTANCE.logAiHelperGlobalDeleteConversation(
                    "NO_OP",sizeBefore,sizeBefore);
            return;
        }
        if(!this.confirmDelete(conversationId)) {
            Telemetry.INSTANCE.logAiHelperGlobalDeleteConversation(
                    "CANCELLED",sizeBefore,sizeBefore);
            return;
        }
        this.deferredRunner.runWithoutSave(() -> {
            this.stopActiveRequest(conversationId);
			if (this.eventBridge != null) {
				this.eventBridge.unregister(conversationId);
			}
            // The neighbour is looked up before removeSession runs, and only when the index still
            // holds the id.
            Optional<String> adjacentBeforeDelete = this.conversationIndex.find(conversationId.value()).isPresent()?this.conversationIndex.findAdjacentId(conversationId.value()):Optional.empty();
            this.sessionManager.removeSession(conversationId);
            ConversationRegistry.clearSession(conversationId.value());
            // Three cases follow. Deleting another conversation only refreshes the list. Deleting
            // the current one moves to its neighbour. With no neighbour, a fresh conversation is
            // created with SKIP_RESULT, so only the delete outcome is logged.
            if(!conversationId.value().equals(this.currentConversationId)) {
                this.refreshController();
            } else if(adjacentBeforeDelete.isPresent()) {
                this.currentConversationId = adjacentBeforeDelete.get();
                this.conversationIndex.select(this.currentConversationId);
                this.sessionManager.markActive(ConversationId.of(this.currentConversationId));
                this.applyConversation(this.sessionManager.loadSession(ConversationId.of(this.currentConversationId)));
                this.refreshController();
            } else {
                this.createConversation(ResultAction.SKIP_RESULT);
            }
            Telemetry.INSTANCE.logAiHelperGlobalDeleteConversation(
                    "SUCCESS",sizeBefore,this.chatMemory.size());
            this.scheduleRefresh();
        });
    }

    /**
     * Cancels only when the deleted id is the current one and a request is running.
     */
    private void stopActiveRequest(ConversationId conversationId) {
        if(!conversationId.value().equals(this.currentConversationId)) {
            return;
        }
        if(this.chatPanel == null) {
            return;
        }
        if(!this.chatPanel.isRequestRunning()) {
            return;
        }
        this.chatPanel.cancelRequest();
    }

    private boolean confirmDelete(ConversationId id) {
        // The index title, or "Untitled Conversation" when the index has none, is resolved and
        // then abbreviated for the dialog.
        String rawTitle = this.resolveDisplayTitle(id,ConversationTitle.of(this.conversationIndex.find(id.value()).map(ChatSession::title).orElse("Untitled Conversation")));
        String formattedTitle = TitleFormatter.abbreviate(rawTitle);
        String message = String.format("Delete conversation \"%s\"?",formattedTitle);
        return MessageDialogs.confirm(this.getShell(),DELETE_CONVERSATION_TITLE,message);
    }

	/**
	 * A null title falls back to "Untitled Conversation". With no id, the formatted base title is
	 * returned; otherwise a title found in the current session's collections takes precedence.
	 */
	private String resolveDisplayTitle(ConversationId conversationId,ConversationTitle title) {
		String baseTitle = title == null ? "Untitled Conversation" : title.value();
        if ( conversationId == null ) {
            return TitleFormatter.format(baseTitle);
        }
		return DocumentsViewHost.findTitle(this.getCurrentSession(),conversationId.value()).orElse(TitleFormatter.format(baseTitle));
    }

	private void applyDrawGraphInput(String text) {
		if (AiSettings.isLoggingEnabled()) {
			Telemetry.INSTANCE.logAiHelperGlobalDrawGraph(text);
		}
	}

	public void setHistoryLimit(int length) {
		this.messagePanel.setHistoryLimit(length);
	}

	public boolean isHelperShowing() {
		if(this.helperController == null) {
			return false;
		}
		// Returns what activateUndocked reports; false when no controller exists.
		return this.helperController.activateUndocked();
	}

	protected void setDockHandler(UndockedWindow dockHandler) {
		if(this.helperController != null) {
			this.helperController.setDockHandler(dockHandler);
		}
	}

	protected void refreshLayout() {
		this.chatPanel.refresh();
	}

	/**
	 * The current conversation is marked active before the prompt is submitted.
	 */
	protected void persistAndReset() {
		this.sessionManager.markActive(ConversationId.of(currentConversationId));
		this.chatPanel.submitPrompt();
	}
	private List getConversationIds() {
		return this.sessionManager.listSessions(ConversationId.of(this.currentConversationId));
	}

	/**
	 * The session manager picks the new current id from the selection. Example: two selected
	 * sessions register both ids with the bridge. A null or empty selection registers only the
	 * current id.
	 */
	private void onSelectionChanged(List<ChatSession> selected,String current) {
		this.currentConversationId = this.sessionManager.applySelection(selected,current,this.currentConversationId);
		if(this.eventBridge==null) { return; }
		var selectedIds = selected == null ? null :
			selected.stream()
				.map(ChatSession::getId)
				.map(ConversationId::of)
				.filter(Objects::nonNull)
				.toList();
		this.eventBridge.registerAll(selectedIds);
		if( selectedIds == null || selectedIds.isEmpty() ) {
			this.eventBridge.register(ConversationId.of(this.currentConversationId));
		}
	}

	/**
	 * A null session changes nothing. Messages and history are cleared before restoring, and a
	 * blank draft sets empty text so the previous conversation's draft does not remain. The prompt
	 * sync runs last, against the id already set by the caller.
	 */
	private void applyConversation(ChatSession bt) {
		if(bt == null) {
			return;
		}
		this.messagePanel.clear();
		if(!bt.getMessages().isEmpty()) {
			this.messagePanel.addMessages(bt.getMessages());
		}
		if(StringUtils.isNotBlank(bt.getDraftText())) {
			this.inputPanel.setPromptText(bt.getDraftText());
		} else {
			this.inputPanel.setPromptText("");
		}
		this.dataSource.restoreSelection(bt.getSelection(),bt.getFilter());
		this.conversationHistory.clear();
		this.conversationHistory.restore(bt.getHistory());
		if(this.chatPanelController != null) {
			this.chatPanelController.onCheckboxChanged(bt.getPanelState());
		}
		this.refreshLayout();
		if(!bt.getMessages().isEmpty()) {
			this.chatPanel.restoreMessages(bt.getMessages());
		}
		this.syncPromptSession();
	}

	/**
	 * Captures the id at call time. The supplier stays true only until currentConversationId
	 * changes; for example, a sync begun for A reports false once B is current.
	 */
	private void syncPromptSession() {
		if(this.dataSource == null) {
			return;
		}
		String scopeKey = this.currentConversationId;
		this.dataSource.syncWith(() -> scopeKey.equals(this.currentConversationId));
	}

	protected void stopGeneration() {
		this.chatPanel.cancelRequest();
	}

	public PasswordConversionHandler getSavedState() {
		return this.stateHolder.createState();
	}
    
	@Override
	public TabDescriptorBase getState() {
		return this.getSavedState();
	}

	// ------------------------------------------------------------------ members its callers use

	/** Saves the current conversation and the helper's state (with the session and for the next start). */
	private void persistState() {
		// Returns early while construction has not yet built sessionManager or stateHolder, and
		// after disposal. Order: store the session, store the composite state in the registry,
		// signal the change, refresh the controller.
		if (this.sessionManager == null || this.stateHolder == null || this.isDisposed()) {
			return;
		}
		this.sessionManager.saveSession(ConversationId.of(this.currentConversationId));
		ComponentRegistry.getInstance().saveState(COMPOSITE_KEY, this.getSavedState());
		this.stateChanged();
		this.refreshController();
	}

	/** Runs the action with saving held back; one save follows when it is done. */
	private void runWithoutSave(Runnable action) {
		this.deferredRunner.runWithoutSave(action);
	}

	/** Sets up a helper built fresh (no saved state): the context follows the active tab, and its state is saved. */
	public void initialize() {
		this.dataSource.reload();
		this.refreshController();
		this.persistState();
	}

	/** The width the conversation view is laid out for. */
	public void setPreferredWidth(int width) {
		if (!SwtUtils.isDisposed(this.messagePanel)) {
			this.messagePanel.setWidth(width);
		}
	}
}
