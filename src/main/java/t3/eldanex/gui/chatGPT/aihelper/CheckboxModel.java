/*
 * Keeps the Lock Tab checkbox state in step with the prompt data source's lock flag. initialize
 * and reload read the flag, and reload also runs the callback. setChecked writes the flag back and
 * marks the prompt data stale.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * The "Lock Tab" state: while checked, the context stays on the current tab instead of following the active one.
 */
final class CheckboxModel {
    private final PromptDataSource filterState;
    private final ConversationHistory options;
    private final Runnable action;
    private boolean checked;

    CheckboxModel(PromptDataSource filterState, ConversationHistory options, Runnable action) {
        this.filterState = filterState;
        this.options = options;
        this.action = action;
    }

    void initialize() {
        checked = filterState.isLocked();
    }

    void reload() {
        checked = filterState.isLocked();
        action.run();
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
        filterState.setLocked(checked);
        // Unlocking reloads the source, so the context can follow the active tab again.
        if (!checked) {
            filterState.reload();
        }
        options.invalidate();
    }
}
