/*
 * Adapts the shared ChatInputPanel to the in-tab AI helper. The constructor wires Send, text
 * change and configure to the caller's runnables and shows the query placeholder. A loaded flag
 * tracks scanning: setLoaded(false) turns Send and the prompt item off, and setLoaded(true) hands
 * the buttons back to refreshButtons. The remaining methods map the in-tab helper's calls to base
 * operations, such as setting or clearing text, enabling input or showing the missing-question
 * hint as a tooltip.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtUtils;

/**
 * The in-tab AI helper's question input: a {@link ChatInputPanel} whose Send (and Enter) asks the question, whose
 * prompt-data button configures the prompt data, and whose text changes are reported. Adds the in-tab helper's
 * operations: loading state, validation hint, refresh after the sources changed.
 */
class ChatInputBase extends ChatInputPanel {
    /**
     * Also passed to the base panel as the prompt-data button's label.
     */
    static final String PROMPT_LABEL = "Review prompt data";

    /**
     * Starts true, so the buttons follow refreshButtons until a scan calls setLoaded(false).
     */
    private boolean loaded = true;

    ChatInputBase(Composite parent, Runnable onSubmit, Runnable onChange, Runnable onConfigure) {
        // The second runnable is an empty action, so that ReviewPanelArgs slot does nothing in
        // this panel.
        super(parent, new ReviewPanelArgs(onSubmit, () -> { }, onChange, onConfigure), PROMPT_LABEL);
        showQueryPlaceholder();
    }

    void setText(String text) {
        // A null text is stored as empty, and the buttons are refreshed so Send reflects the new
        // text.
        setPromptText(text == null ? "" : text);
        refreshButtons();
    }

    void clear() {
        setText("");
    }

    /** The trimmed question. */
    String getQuestion() {
        return getPromptText();
    }

    /** The question as typed, for saving. */
    String getQuestionText() {
        return getRawPromptText();
    }

    /** The panel's height with room for the given number of lines. */
    int measureHeight(int lines) {
        // The line count is wrapped in a SizeHint for the base measurement; for example
        // measureHeight(3) asks for room for three lines.
        return computeHeightForLines(new SizeHint(lines));
    }

    /** The collections changed: sending depends on them. */
    void refreshSources() {
        refreshButtons();
    }

    /** The settings changed: input and buttons follow them. */
    void refreshInput() {
        // While a request is running, the settings change leaves input and buttons alone.
        if (isBusy()) {
            return;
        }
        // Input is only ever switched on here, never off, and only when a question can be sent or
        // text is already typed.
        if (canSubmit() || StringUtils.isNotBlank(getPromptText())) {
            enableInput();
        }
        refreshButtons();
    }

    void layoutPanel() {
        if (!SwtUtils.isDisposed(this)) {
            layout(true, true);
            getParent().layout(true, true);
        }
    }

    /** False while the collections are being scanned: the buttons stay off until loading ends. */
    void setLoaded(boolean loaded) {
        // The flag is stored before the buttons are refreshed, in case refreshButtons depends on
        // it.
        this.loaded = loaded;
        if (loaded) {
            refreshButtons();
        } else {
            // While loading, Send and the prompt item are turned off directly rather than through
            // refreshButtons.
            disableSendButton();
            disablePromptItem();
        }
    }

    void setInputEnabled(boolean enabled) {
        if (enabled) {
            enableInput();
        } else {
            disableInput();
        }
    }

    /** Removes the hint that a question is needed. */
    void clearErrors() {
        setToolTipText(null);
    }

    /** Shows (or, with false, hides) the hint that a question must be written before sending. */
    void showValidation(boolean show) {
        // The hint only shows when asked for and the trimmed question is blank; "  " counts as
        // missing.
        boolean missing = show && StringUtils.isBlank(getPromptText());
        // The hint is the panel's tooltip, so clearErrors and this method share it and the last
        // call wins.
        setToolTipText(missing ? "Write a question first" : null);
        if (missing) {
            focusInput();
        }
        refreshButtons();
    }

    boolean isLoaded() {
        return loaded;
    }
}
