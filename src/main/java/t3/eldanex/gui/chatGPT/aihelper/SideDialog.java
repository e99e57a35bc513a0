/*
 * Ties the question text to the context picker popup. attach() listens for edits and opens,
 * refilters or closes the popup as an @-mention appears, changes or disappears. Picking a target
 * toggles it in the data source, removes the mention text and reloads. initialize() must run
 * before the picker is opened, because opening uses the popup it creates. Content is built on a
 * worker thread and applied on the UI thread, where a generation counter drops stale results.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Text;

import app.utils.WorkerThread;
import t3.utils.swt.SwtUtils;

/**
 * The global AI helper's context picker: opened by typing @ in the question (filtered by the name typed after it)
 * or from the context toolbar, it lists the open tabs and the connections' collections; picking one attaches or
 * detaches it.
 */
final class SideDialog {
    private final SideDialogArgs args;
    private ContextSelectorPopup popup;
    /** The @-mention the popup was opened for, removed from the question when a target is picked. */
    private ParsedMention mention;
    /** Counts the loads started, so only the latest one's result is shown. */
    private int loadGeneration;

    SideDialog(SideDialogArgs args) {
        this.args = args;
    }

    void initialize() {
        PromptDataSource source = args.dataSource();
        // A filter typed in the popup is stored in the data source and the content reloaded; the
        // clear callback clears the data source, reruns applyFilter and reloads; another callback
        // forgets the pending mention.
        PopupHost host = new PopupHost(args.inputPanel().getTextControl(), args.inputPanel(), source::isAttached,
                this::onPicked, filter -> {
                    source.setFilterText(filter);
                    refresh();
                }, () -> {
                    source.clear();
                    args.applyFilter().run();
                    refresh();
                }, () -> mention = null, () -> false);
        popup = new ContextSelectorPopup(host);
    }

    /** Watches the question for @-mentions. */
    void attach() {
        Text text = args.inputPanel().getTextControl();
        text.addListener(SWT.Modify, e -> onQuestionChanged(text));
    }

    boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /** Opens the picker, or closes it when it is open. */
    void toggle() {
        if (isShowing()) {
            popup.close();
        } else {
            open("");
        }
    }

    void close() {
        if (isShowing()) {
            popup.close();
        }
    }

    /** Lets the open picker handle a key typed in the question; true when it did. */
    boolean handleKey(KeyEvent e) {
        // Returns false at once when the picker is closed, so the input handles the key itself.
        return isShowing() && popup.handleKeyPress(e, args.inputPanel()::focusInput);
    }

    /** Shows the context again (attached targets changed or tabs opened). */
    void refresh() {
        if (!isShowing()) {
            return;
        }
        load(state -> popup.update(state));
    }

    void dispose() {
        if (popup != null) {
            popup.dispose();
        }
    }

    private void open(String filter) {
        args.dataSource().setFilterText(filter);
        // The popup is shown in a loading state right away and filled by show() when the load
        // finishes, whereas refresh() calls update() on a popup already shown.
        popup.openWithLoading();
        load(state -> popup.show(state));
    }

    /** Builds the picker's content off the UI thread (listing collections asks the servers). */
    private void load(java.util.function.Consumer<ContextState> apply) {
        PromptDataSource source = args.dataSource();
        String filter = source.getFilterText();
        // Each load takes a new number, and a result is applied only if no newer load started
        // meanwhile: of loads 3 and 4, a result from 3 arriving last is dropped.
        int generation = ++loadGeneration;
        new WorkerThread(() -> {
            List<ContextNode> tree = source.buildTree();
            ContextState state = new ContextState(tree, PromptDataSource.countTargets(tree), source.getItems(), filter,
                    !filter.isBlank());
            SwtUtils.asyncExec(() -> {
                // The popup or the input may have been disposed while the worker ran, so both are
                // checked on the UI thread before applying.
                if (generation == loadGeneration && popup != null && !SwtUtils.isDisposed(args.inputPanel())) {
                    apply.accept(state);
                }
            });
        }, "ai-helper-context").start();
    }

    private void onQuestionChanged(Text text) {
        Optional<ParsedMention> found = MentionParser.parseAt(text.getText(), text.getCaretPosition());
        if (found.isPresent()) {
            mention = found.get();
            if (isShowing()) {
                args.dataSource().setFilterText(mention.name());
                refresh();
            } else {
                open(mention.name());
            }
        } else if (mention != null && isShowing()) {
            mention = null;
            popup.close();
        }
    }

    private void onPicked(FilterTarget target) {
        args.dataSource().toggle(target);
        if (mention != null) {
            Text text = args.inputPanel().getTextControl();
            ParsedMention picked = mention;
            // The mention is cleared before setText because setText fires the Modify listener, and
            // with the mention still set onQuestionChanged would find none and close the popup.
            mention = null;
            String value = text.getText();
            // The text may have shrunk since the mention was parsed, and the bounds check keeps
            // substring from throwing; "ask @ord" with a mention from 4 to 8 becomes "ask " with
            // the caret at 4.
            if (picked.end() <= value.length()) {
                text.setText(value.substring(0, picked.start()) + value.substring(picked.end()));
                text.setSelection(picked.start());
            }
        }
        args.applyFilter().run();
        refresh();
    }
}
