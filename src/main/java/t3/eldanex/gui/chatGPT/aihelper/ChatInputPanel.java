/*
 * Builds a chat prompt editor: a multi-line hint text box above a row holding a prompt toolbar
 * item and a Send/Stop button. Text edits, key presses and clicks all lead to refreshButtons or
 * submit. The busy flag, set by beginRequest and cleared when a request ends, freezes both
 * controls so the button can act as Stop. The constructor finishes with reset(), so a new panel
 * starts idle with its buttons decided by canSubmit. Other helpers restore a draft's text and
 * caret, and measure the panel height needed for a given number of lines.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Objects;
import java.util.function.Function;

import t3.eldanex.gui.chatGPT.AiSettings;
import app.utils.gui.HintTextBox;
import app.utils.gui.PromptContent;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ChatInputPanel extends Composite {
    private HintTextBox inputText;
    private ToolItem promptItem;
    private Button sendButton = null;
    private final Runnable onEnter;
    final Runnable onSend;
    final Runnable onStop;
    private String promptLabel;
    /**
     * Raw Function that sees each key press before the Enter handling; if it returns Boolean.TRUE,
     * the key counts as consumed and nothing else runs.
     */
    private Function keyHandler;
    /**
     * True from beginRequest until markIdle; while it is set, refreshButtons leaves both controls
     * exactly as they are.
     */
    boolean busy;

    public ChatInputPanel(Composite parent, PanelCallbacks callbacks, String promptLabel) {
        super(parent, SWT.NONE);

        onSend = callbacks.getSendAction();
        onStop = callbacks.getStopAction();
        onEnter = callbacks.getEnterAction();
        this.promptLabel = promptLabel;

        setLayout(createOuterLayout());

        createInputText(this);

        var controlsComposite = new Composite(this, SWT.NONE);
        controlsComposite.setLayout(createInnerLayout());
        controlsComposite.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, false).build());

        createPromptItem(controlsComposite, callbacks.getPromptAction());
        createSendButton(controlsComposite);

        // Runs the end-of-request path (idle state, input enablement, draft reset, button
        // refresh), so it must come after the text box and both controls exist.
        reset();
    }

    /**
     * Overridable layout hooks; AiHelperInputPanel replaces the outer one.
     */
    protected GridLayout createOuterLayout() {
        return GridLayoutBuilder.create().columns(1).build();
    }

    protected GridLayout createInnerLayout() {
        return GridLayoutBuilder.createCompact().columns(2).build();
    }

    protected GridData createTextLayoutData() {
        return GridDataBuilder.builder().align(4, 4).grab(true, true).build();
    }

    public void showChatPlaceholder() {
        if (SwtUtils.isDisposed(inputText)) {
            return;
        }
        inputText.setHint("Chat with Global AI Helper in natural language (Press Enter to send)");
        applyDraftContent();
        refreshButtons();
    }

    public void showQueryPlaceholder() {
        if (SwtUtils.isDisposed(inputText)) {
            return;
        }
        inputText.setHint("Write your query in natural language (Press Enter to send)");
        applyDraftContent();
        refreshButtons();
    }

    private void applyDraftContent() {
        // PromptContentFactory picks the action from the trimmed text and whether the box has
        // focus; handleAction then applies it.
        handleAction(PromptContentFactory.resolveAction(getPromptText(), inputText.isFocusControl()));
    }

    public void setKeyHandler(Function keyHandler) {
        this.keyHandler = keyHandler;
    }

    public void setPromptContent(PromptContent content) {
        if (inputText != null) {
            inputText.setPromptContent(content);
        }
    }

    public Text getTextControl() {
        return inputText.getTextControl();
    }

    private void createInputText(Composite parent) {
        inputText = new HintTextBox(parent, "Write your query — @ to attach tabs or collections (Enter to send)", SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
        inputText.setLayoutData(createTextLayoutData());
        // Every edit refreshes the buttons first and then runs onEnter, so onEnter fires on each
        // text change, not only when Enter is pressed.
        inputText.addChangeCallback(() -> {
            refreshButtons();
            onEnter.run();
        });
        inputText.addKeyListener(new InputKeyListener(this));
    }

    private void createPromptItem(Composite parent, Runnable selectionHandler) {
        ToolBar mToolBar = (ToolBar) WidgetFactory2.TOOL_BAR.create(parent);
        mToolBar.setLayoutData(GridDataBuilder.create().align(4, 16777216).build());
        promptItem = new ToolItem(mToolBar, SWT.PUSH);
        promptItem.setImage(IconRegistry.getImage(IconKey.AiHelperChangePromptData));
        promptItem.addSelectionListener(new ClickableOwner(this, selectionHandler));
        promptItem.setEnabled(true);
        promptItem.setText(promptLabel);
    }

    public void setPromptLabel(String promptLabel) {
        // The label is stored even when the item is disposed. The toolbar is packed and its parent
        // re-laid out so that a longer or shorter label resizes the row.
        this.promptLabel = promptLabel;
        if (!SwtUtils.isDisposed(promptItem)) {
            promptItem.setText(promptLabel);
            if (!SwtUtils.isDisposed(promptItem.getParent())) {
                promptItem.getParent().pack(true);
                promptItem.getParent().getParent().layout(true, true);
            }
        }
    }

    private void createSendButton(Composite parent) {
        sendButton = new Button(parent, SWT.NONE);

        GridData buttonLayoutData = GridDataBuilder.create().grab(true, false).align(16777224, 16777216).build();
        sendButton.setLayoutData(buttonLayoutData);
        sendButton.addSelectionListener(new SendButtonListener(this));
        sendButton.setEnabled(true);
        sendButton.setText("Send");
    }

    void handleKeyPress(KeyEvent event) {
        // Keys are ignored while Send is disabled, so Enter cannot submit a blank or unavailable
        // prompt. During a request the button is enabled as Stop, so keys are still handled.
        if (SwtUtils.isDisposed(sendButton) || !sendButton.isEnabled()) return;

        if (keyHandler != null && Boolean.TRUE.equals(keyHandler.apply(event))) {
            return;
        }

        if (!KeyBindings.isEnterKey(event.keyCode)) {
            return;
        }

        // The newline modifier is tested first and wins if a state mask matches both. When neither
        // modifier matches, the event keeps its default behaviour.
        if (KeyBindings.isNewlineModifier(event.stateMask)) {
            insertNewline(event);
        } else if (KeyBindings.isSendModifier(event.stateMask)) {
            submit();
            // Clearing doit keeps the Enter key from also being typed into the text box.
            event.doit = false;
        }
    }

    private void insertNewline(KeyEvent event) {
        inputText.getTextControl().insert("\n");
        event.doit = false;
    }

    /**
     * busy is set before anything else, so change callbacks fired while input is disabled cannot
     * switch the Stop button off.
     */
    public void beginRequest() {
        busy = true;
        disableInput();
        if (!SwtUtils.isDisposed(sendButton)) {
            sendButton.setText("Stop");
            sendButton.setEnabled(true);
        }
        if (!SwtUtils.isDisposed(promptItem)) {
            promptItem.setEnabled(false);
        }
    }

    public void endRequest() {
        completeRequest();
    }

    public void endRequestFocused() {
        completeRequestFocused();
    }

    private void markIdle() {
        busy = false;
        if (!SwtUtils.isDisposed(sendButton)) {
            sendButton.setText("Send");
        }
    }

    /**
     * Input is re-enabled only if AI is still enabled in settings. A blank prompt is reset to its
     * placeholder state. refreshButtons runs last because it does nothing until busy is cleared.
     */
    private void completeRequest() {
        markIdle();
        if (AiSettings.isAiEnabled()) {
            enableInput();
        } else {
            disableInput();
        }
        if (StringUtils.isBlank(getPromptText())) {
            resetDraft();
        }
        refreshButtons();
    }

    private void completeRequestFocused() {
        markIdle();
        var enableInput = AiSettings.isAiEnabled();
        if (enableInput) {
            enableInput();
        } else {
            disableInput();
        }
        // Focus is taken before resetDraft, so PromptContentFactory sees a focused box when it
        // chooses the action.
        focusInput();
        if (StringUtils.isBlank(getPromptText())) {
            resetDraft();
        }
        refreshButtons();
    }

    public void refreshButtons() {
        if (SwtUtils.anyDisposed(sendButton, promptItem)) return;
        if (busy) return;
        // Example: text "   " gives getPromptText() == "", so both controls are disabled whatever
        // canSubmit returns.
        var canSend = StringUtils.isNotBlank(getPromptText()) && canSubmit();
        sendButton.setEnabled(canSend);
        promptItem.setEnabled(canSend);
    }

    public void enablePromptItem() {
        promptItem.setEnabled(true);
    }

    public void disablePromptItem() {
        promptItem.setEnabled(false);
    }

    public void enableSendButton() {
        sendButton.setEnabled(true);
    }

    public void disableSendButton() {
        sendButton.setEnabled(false);
    }

    /**
     * Returns "" when there is no user text or it is blank, otherwise the trimmed text, e.g. "  hi
     * \n" gives "hi".
     */
    public String getPromptText() {
        var input = inputText.getUserText();
        var text = "";
        if (input.isPresent() && StringUtils.isNotBlank(input.get())) {
            text = input.get();
        }
        return text.trim();
    }

    public String getRawPromptText() {
        // Untrimmed counterpart of getPromptText; it calls getUserText twice.
        return inputText.getUserText().isPresent() ? inputText.getUserText().get() : "";
    }

    public void setPromptText(String text) {
        inputText.setText(text);
    }

    public void restoreDraft(DraftState content) {
        // A null draft throws before the disposal check. The caret is clamped to the text length,
        // e.g. length 10 with caret 25 gives 10, and caret -3 gives 0.
        Objects.requireNonNull(content, "content");
        if (SwtUtils.isDisposed(inputText)) {
            return;
        }
        inputText.setText(content.getText());
        int limit = inputText.getTextControl().getCharCount();
        int offset = Math.max(0, Math.min(content.getCaretOffset(), limit));
        inputText.getTextControl().setSelection(offset);
    }

    public void resetDraft() {
        if (!SwtUtils.isDisposed(inputText)) {
            handleAction(PromptContentFactory.resolveAction(getPromptText(), inputText.isFocusControl()));
        }
        // The prompt item ends disabled even when text remains; a later refreshButtons can enable
        // it again.
        if (!SwtUtils.isDisposed(promptItem)) {
            promptItem.setEnabled(false);
        }
    }

    private void handleAction(InputAction action) {
        if (SwtUtils.isDisposed(inputText)) {
            return;
        }
        switch (action) {
            case RESET_PLACEHOLDER -> inputText.resetPlaceholder();
            case CLEAR_ACTIVE_TEXT -> inputText.setText("");
        }
    }

    public void focusInput() {
        inputText.setFocus();
    }

    public void enableInput() {
        inputText.setEnabled(true);
    }

    public void disableInput() {
        inputText.setEnabled(false);
    }

    public int getLineHeight2() {
        return inputText.getTextControl().getLineHeight();
    }

    // Measures the panel with the text area temporarily sized to the requested number of lines.
    public int computeHeightForLines(SizeHint sizeHint) {
        // Example: line height 17 and 3 lines give a heightHint of 51.
        int heightHint = getLineHeight2() * sizeHint.getLineCount();
        GridData gridData = (GridData) inputText.getLayoutData();
        int oldHint = gridData.heightHint;
        gridData.heightHint = heightHint;
        Point pt = computeSize(-1, -1, true);
        // The old hint is restored right after measuring, so the real layout is unaffected by the
        // trial size.
        gridData.heightHint = oldHint;
        return SwtUtils.adjustSize(pt.y);
    }

    public void reset() {
        endRequest();
    }

    /**
     * Returning false here means refreshButtons never enables the base panel's controls;
     * subclasses such as AiHelperInputPanel supply the real condition.
     */
    public boolean canSubmit() {
        return false;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Null by default, in which case submit runs onSend.
     */
    private Runnable submitHandler;

    /** What Send does instead of the panel's own send action (e.g. closing a popup first). */
    public void setSubmitHandler(Runnable submitHandler) {
        this.submitHandler = submitHandler;
    }

    /** Sends: through the submit handler when one is set. */
    void submit() {
        if (submitHandler != null) {
            submitHandler.run();
        } else {
            onSend.run();
        }
    }
}
