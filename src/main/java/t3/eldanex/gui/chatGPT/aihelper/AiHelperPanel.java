/*
 * Builds and drives the AI helper header: an editable combo listing conversations, plus a toolbar
 * with delete, new, configure, pop-out/pop-in and close items. refreshCombo rebuilds the combo
 * from ConversationService.list(). The updating flag stops its own removeAll and setText calls
 * from re-entering. committedText holds the last accepted combo text and is used both to detect
 * renames and to revert. A mouse selection switches conversation at once, while arrow-key
 * navigation only records the chosen id until Enter is pressed. Renames go through RenameService
 * on Enter or focus loss, and both switches and renames are reported to Telemetry.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.ChatStyles;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme2;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.telemetry.Telemetry;

/**
 * Manages the AI helper conversation combo box, New item, Delete item, and Pop-out/Pop-in button.
 */
class AiHelperPanel {

    private final Composite container;
    final Composite parentComposite;
    private final Cursor toolBarCursor;
    private final TitleSource conversationStore;
    private final Runnable onNewConversation;
    private final Runnable onDeleteConversation;
    private final Runnable onClose;
    final Consumer onVisibilityChange;
    private final Supplier backgroundSupplier;
    private final Consumer onDockStateChange;
    private final ConversationService conversationService;
    private final RenameService renameService;

    private ToolBar toolBar;
    private Combo conversationCombo;
    /**
     * Starts empty with selected index -1, so id and title lookups before the first refresh find
     * no current conversation.
     */
    private ConversationList conversationList = new ConversationList(List.of(), -1);
    /**
     * Equal to the combo text at commit time means no rename. It is written back to the combo on
     * Esc and when an empty title is rejected.
     */
    private String committedText = "";
    /**
     * While true, commitEditedName, revertText and refreshCombo return immediately.
     */
    private boolean updating = false;
    /**
     * Set by the arrow keys and cleared by Enter, Esc or a mouse press. While it is set, combo
     * selections are held back instead of applied.
     */
    private boolean navigating = false;
    /**
     * Holds the conversation id, not the text, of the entry last selected during keyboard
     * navigation.
     */
    private String pendingText = null;

    private ToolItem deleteItem;
    private ToolItem popItem;
    private ToolItem closeItem;
    private ToolItem newItem;

    /**
     * Created in buildToolBar and replaceable through setDockHandler. undocked decides whether the
     * pop button opens the window or docks it back.
     */
    private UndockedWindow dockHandler;
    private boolean undocked;

    /**
     * Only stores the collaborators and builds the conversation and rename services; buildUi
     * creates the widgets.
     */
    AiHelperPanel(HelperControllerArgs tc) {
        this.container = tc.container();
        this.parentComposite = tc.parent();
        this.toolBarCursor = tc.toolBarCursor();
        this.conversationStore = tc.conversationStore();
        this.onNewConversation = tc.onNewConversation();
        this.onClose = tc.onClose();
        this.onVisibilityChange = tc.onVisibilityChange();
        this.backgroundSupplier = tc.backgroundSupplier();
        this.onDockStateChange = tc.onDockStateChange();
        this.conversationService = new ConversationService(tc.historyStore(), tc.conversationListener());
        this.renameService = new RenameService(tc.renameHandler());
        this.onDeleteConversation = tc.onDeleteConversation();
    }

    void buildUi() {
        Composite container = new Composite(parentComposite, SWT.NONE);
        applyBackground(container);

        container.addPaintListener(e ->
                SwtUtils.drawFrame(e.gc, container, ChatStyles.FRAME_COLOR, false, true, false, false));

        // Two columns: the combo part grabs the spare width and the toolbar keeps its natural
        // size.
        container.setLayout(GridLayoutBuilder.builder().numColumns(2).margins(6, 6).spacing(0, 0).build());
        container.setLayoutData(GridDataBuilder.builder()
                .alignment(SWT.FILL, SWT.CENTER).grab(true, false).build());

        buildConversationCombo(container);
        buildToolBar(container);

        // The first fill of the combo runs later through runAsync, after the toolbar and listeners
        // exist.
        SwtUtils.runAsync(this::refreshCombo);
    }

    private void buildConversationCombo(Composite parent) {
        Composite comboPart = new Composite(parent, SWT.NONE);
        comboPart.setLayoutData(GridDataBuilder.builder()
                .alignment(SWT.FILL, SWT.CENTER).grab(true, false).build());
        comboPart.setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).spacing(0, 0).build());
        applyBackground(comboPart);

        conversationCombo = new Combo(comboPart, SWT.NONE);
        // Titles are capped at 60 characters, and the dropdown shows 10 entries before scrolling.
        conversationCombo.setTextLimit(60);
        conversationCombo.setVisibleItemCount(10);
        conversationCombo.setLayoutData(GridDataBuilder.builder()
                .alignment(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // Focus gain snapshots the text as the rename baseline, focus loss commits an edited name,
        // and a mouse press cancels pending keyboard navigation.
        conversationCombo.addListener(SWT.Selection, e -> onComboSelected());
        conversationCombo.addListener(SWT.FocusIn, e -> onComboTextChanged());
        conversationCombo.addListener(SWT.FocusOut, e -> onComboEnter());
        conversationCombo.addListener(SWT.KeyDown, e -> onComboKey(e));
        conversationCombo.addListener(SWT.MouseDown, e -> onComboFocusOut(e));
    }

    private void buildToolBar(Composite parent) {
        toolBar = (ToolBar) WidgetFactory2.toolBarFactory.createToolBar(parent);
        applyBackground(toolBar);
        toolBar.setLayoutData(GridDataBuilder.builder().build());

        // Items are added in the order delete, new, configure, pop, close, so the close item is
        // the last one and can be disposed on its own.
        addDeleteItem(toolBar);
        addNewItem(toolBar);

        ToolItem settingsItem = new ToolItem(toolBar, SWT.PUSH);
        settingsItem.setImage(IconRegistry.get(IconKey.CogWheel));
        settingsItem.setToolTipText("Configure");
        settingsItem.addSelectionListener(new ConfigureListener(this));

        popItem = new ToolItem(toolBar, SWT.PUSH);
        popItem.setImage(IconRegistry.get(IconKey.TabPopOut));
        popItem.setToolTipText("Pop out");

        addCloseItem(toolBar);

        toolBar.addListener(SWT.MouseEnter, e -> toolBar.setCursor(this.toolBarCursor));

        // The undocked window calls back into onPopIn and onPopOut, which update this panel's
        // state and icons.
        dockHandler = new UndockedWindow(parentComposite, "AI Helper",
                this::onPopIn, this::onPopOut);
        // Disposing the panel container also disposes any undocked window.
        container.addDisposeListener(e -> {
            if (dockHandler != null) dockHandler.disposeWindow();
        });

        // The pop toggle can add or remove toolbar items, so the container is laid out again
        // unless it has been disposed.
        popItem.addListener(SWT.Selection, e -> {
            onPopOutClicked();
            if (!SwtUtils.isDisposed(container)) {
                container.layout(true, true);
            }
        });
    }

    void disposeCloseItem() {
        if (!SwtUtils.isDisposed(closeItem)) {
            closeItem.dispose();
        }
    }

    /**
     * Deferred through SwtUtils.runAsync; when the task runs, it skips the item if the item has
     * been disposed.
     */
    void setNewItemEnabled(boolean enabled) {
        SwtUtils.runAsync(() -> {
            if (!SwtUtils.isDisposed(newItem)) {
                newItem.setEnabled(enabled);
            }
        });
    }

    /**
     * Returns the handler's result, or false with a warning when there is no dock handler.
     */
    boolean activateUndocked() {
        if (dockHandler != null) {
            return dockHandler.activateWindow();
        } else {
            Logger.warn("dockUndockHandler is null, cannot activate undocked window");
            return false;
        }
    }

    void setDockHandler(UndockedWindow handler) {
        dockHandler = handler;
    }

    /**
     * Refreshes the combo and copies the store's current title to the undocked window's tab.
     * Errors from that copy are logged rather than thrown, so the relayout still runs.
     */
    void reloadConversation() {
        if (SwtUtils.isDisposed(container)) return;
        refreshCombo();
        String currentTitle = conversationStore.getTitle();
        try {
            if (dockHandler != null) {
                dockHandler.setTabTitle(currentTitle);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        if (!SwtUtils.isDisposed(conversationCombo) && !SwtUtils.isDisposed(conversationCombo.getParent())) {
            conversationCombo.getParent().layout(true, true);
        }
    }

    private void addNewItem(ToolBar toolBar) {
        newItem = new ToolItem(toolBar, SWT.PUSH);
        newItem.setImage(IconRegistry.get(IconKey.Add));
        newItem.setToolTipText("New Conversation");
        newItem.addListener(SWT.Selection, e -> onNewConversation.run());
    }

    private void addDeleteItem(ToolBar toolBar) {
        deleteItem = new ToolItem(toolBar, SWT.PUSH);
        deleteItem.setImage(IconRegistry.get(IconKey.Remove));
        deleteItem.setToolTipText("Delete Current Conversation");
        deleteItem.addListener(SWT.Selection, e -> {
            if (onDeleteConversation != null) {
                onDeleteConversation.run();
            }
        });
    }

    private void addCloseItem(ToolBar toolBar) {
        closeItem = new ToolItem(toolBar, SWT.PUSH);
        closeItem.setImage(IconRegistry.load(Theme2.resources.pathPrefix() + "Close.png"));
        closeItem.addListener(SWT.Selection, e -> onClose.run());
    }

    /**
     * Marks the panel undocked, reports true, switches to the pop-in icon, removes the close item
     * and resets the title to "AI Helper". onPopOut does not recreate the close item.
     */
    private void onPopIn() {
        undocked = true;
        onDockStateChange.accept(true);
        popItem.setImage(IconRegistry.get(IconKey.TabPopIn));
        popItem.setToolTipText("Pop in");
        disposeCloseItem();
        conversationStore.setTitle("AI Helper");
        reloadConversation();
    }

    private void onPopOut() {
        undocked = false;
        onDockStateChange.accept(false);
        popItem.setImage(IconRegistry.get(IconKey.TabPopOut));
        popItem.setToolTipText("Pop out");
        conversationStore.setTitle("AI Helper");
        reloadConversation();
    }

    /**
     * Opens the window on the container's display when docked, otherwise docks it back. onClose
     * runs in both cases.
     */
    private void onPopOutClicked() {
        if (dockHandler == null) return;
        if (!undocked) {
            dockHandler.openWindow(container.getDisplay());
        } else {
            dockHandler.dockBack();
        }
        onClose.run();
    }

    private void applyBackground(Control c) {
        c.setBackground((Color) backgroundSupplier.get());
    }

    /**
     * The index is checked against conversationList because the combo items are filled from it in
     * the same order. For example, while navigating, pressing Down to index 2 only stores item 2's
     * id in pendingText, and Enter applies it later.
     */
    private void onComboSelected() {
        if (SwtUtils.isDisposed(conversationCombo)) return;
        int index = conversationCombo.getSelectionIndex();
        if (index < 0 || index >= conversationList.items().size()) return;
        String selectedId = conversationList.items().get(index).id();
        if (navigating) {
            pendingText = selectedId;
            return;
        }
        pendingText = null;
        logConversationSwitch(selectedId, "COMBO_MOUSE");
        conversationService.select(selectedId);
        refreshCombo();
        // Rebasing on the refreshed text keeps the next focus loss from being taken as a rename.
        committedText = conversationCombo.getText();
    }

    private void onComboTextChanged() {
        if (!SwtUtils.isDisposed(conversationCombo)) {
            committedText = conversationCombo.getText();
        }
    }

    private void onComboEnter() {
        commitEditedName();
    }

    /**
     * Enter first applies a pending keyboard selection and falls back to committing a rename;
     * doit=false consumes the key. Esc drops the navigation state and restores the committed text.
     */
    private void onComboKey(Event e) {
        if (isEnterKey(e)) {
            if (applyPendingSelection()) {
                e.doit = false;
                return;
            }
            commitEditedName();
            e.doit = false;
            return;
        }
        if (e.keyCode == SWT.ESC) {
            navigating = false;
            pendingText = null;
            revertText();
            e.doit = false;
            return;
        }
        if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {
            // Marks navigation, so the Selection events these keys produce are held until Enter.
            navigating = true;
        }
    }

    /**
     * Wired to a mouse press: it clears keyboard navigation so a following mouse selection
     * switches at once.
     */
    private void onComboFocusOut(Event e) {
        navigating = false;
        pendingText = null;
    }

    /**
     * Unchanged text logs NO_CHANGE. Otherwise the rename carries the selected id and its stored
     * title. A REJECTED_EMPTY outcome puts the committed text back, and any other outcome is
     * logged as SUCCESS. The combo is then refreshed and the baseline reset.
     */
    private void commitEditedName() {
        if (updating || SwtUtils.isDisposed(conversationCombo)) return;
        String newText = conversationCombo.getText();
        if (newText.equals(committedText)) {
            logRename("NO_CHANGE");
        } else {
            String conversationId = currentConversationId();
            String oldTitle = currentConversationTitle();
            var result = renameService.rename(newText, new RenameRequest(conversationId, oldTitle));
            if (result.outcome() == CommitResult.REJECTED_EMPTY) {
                conversationCombo.setText(committedText);
                logRename("REJECTED_EMPTY");
            } else {
                logRename("SUCCESS");
            }
        }
        refreshCombo();
        committedText = conversationCombo.getText();
    }

    /**
     * Returns null when the selected index is -1 or past the end of the items.
     */
    private String currentConversationId() {
        int index = conversationList.selectedIndex();
        if (index >= 0 && index < conversationList.items().size()) {
            return conversationList.items().get(index).id();
        }
        return null;
    }

    /**
     * Looks up the title by id in conversationService.current() entries. It returns null when
     * nothing is selected, the model or its entries are null, or no entry matches.
     */
    private String currentConversationTitle() {
        int index = conversationList.selectedIndex();
        if (index < 0 || index >= conversationList.items().size()) {
            return null;
        }
        String conversationId = conversationList.items().get(index).id();
        CollectionGroup model = conversationService.current();
        if (model == null || model.entries() == null) {
            return null;
        }
        return model.entries().stream()
                .filter(t -> conversationId.equals(t.id()))
                .map(TimedEntry::title)
                .findFirst()
                .orElse(null);
    }

    private void revertText() {
        if (updating || SwtUtils.isDisposed(conversationCombo)) return;
        conversationCombo.setText(committedText);
        refreshCombo();
        committedText = conversationCombo.getText();
    }

    /**
     * For example, 3 items with selected index 1 show item 1's name and enable Delete. An index of
     * -1 or 3 clears the text and disables Delete.
     */
    private void refreshCombo() {
        if (updating || SwtUtils.isDisposed(conversationCombo)) return;
        updating = true;
        try {
            conversationList = conversationService.list();
            conversationCombo.removeAll();
            for (ConversationItem item : conversationList.items()) {
                conversationCombo.add(item.name());
            }
            int index = conversationList.selectedIndex();
            boolean hasSelection = index >= 0 && index < conversationCombo.getItemCount();
            if (hasSelection) {
                String name = conversationList.items().get(index).name();
                final int i = index;  // create final copy
                conversationCombo.setText(name);
                // The selection and text are applied again in a later async task, which checks
                // first that the combo still exists.
                SwtUtils.runAsync(() -> {
                    if (!SwtUtils.isDisposed(conversationCombo)) {
                        conversationCombo.select(i);
                        conversationCombo.setText(name);
                    }
                });
            } else {
                conversationCombo.setText("");
            }
            if (!SwtUtils.isDisposed(deleteItem)) {
                deleteItem.setEnabled(hasSelection);
            }
        } finally {
            // Reset in finally, so an exception from list() cannot leave the combo locked.
            updating = false;
        }
    }

    private boolean isEnterKey(Event e) {
        return e.keyCode == SWT.CR || e.keyCode == '\r'
                || e.character == SWT.CR || e.character == '\r';
    }

    /**
     * Returns false when not navigating or when no id was recorded, so Enter then falls through to
     * committing a rename. navigating is cleared in either case once it was set.
     */
    private boolean applyPendingSelection() {
        if (!navigating) return false;
        navigating = false;
        String selectedId = pendingText;
        pendingText = null;
        if (selectedId == null || selectedId.isBlank()) return false;
        logConversationSwitch(selectedId, "COMBO_KEYBOARD");
        conversationService.select(selectedId);
        refreshCombo();
        if (!SwtUtils.isDisposed(conversationCombo)) {
            committedText = conversationCombo.getText();
        }
        return true;
    }

    /**
     * Runs before select, so the outcome and the entry count (0 without a model) describe the
     * state before the switch.
     */
    private void logConversationSwitch(String selectedId, String interactionSource) {
        CollectionGroup model = conversationService.current();
        String outcome = selectionOutcome(model, selectedId);
        int conversationCount = model != null && model.entries() != null ? model.entries().size() : 0;
        Telemetry.INSTANCE.logAiHelperGlobalSwitchConversation(outcome, interactionSource,
                conversationCount);
    }

    /**
     * Blank ids, a missing model and ids that CollectionSorts does not find give
     * INVALID_SELECTION. An id equal to model.name() gives NO_OP, and anything else gives SUCCESS.
     */
    private String selectionOutcome(CollectionGroup model, String selectedId) {
        if (selectedId == null || selectedId.isBlank()) return "INVALID_SELECTION";
        if (model == null) return "INVALID_SELECTION";
        if (!CollectionSorts.containsCollection(model, selectedId)) return "INVALID_SELECTION";
        if (selectedId.equals(model.name())) return "NO_OP";
        return "SUCCESS";
    }

    private void logRename(String outcome) {
        Telemetry.INSTANCE.logAiHelperGlobalRenameConversation(outcome);
    }
}
