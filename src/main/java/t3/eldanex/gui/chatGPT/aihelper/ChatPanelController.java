/*
 * Couples a ContextToolBar with a CheckboxModel built on the context's filter state and options. A
 * toggle on the toolbar updates the model, and so does a checkbox change. The toolbar's lock state
 * and context list are then refreshed from the model and filter state. Model actions reset and
 * refresh the header bar and fire the context's change callback. The prompt text is built from the
 * current check state and the filter's items, selected item and values.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Keeps the context toolbar and the checkbox model in sync and builds the prompt text.
 */
class ChatPanelController {
    private final ChatPanelContext context;
    private final ContextToolBar panel;
    private final CheckboxModel model;
    private Runnable changeListener;

    ChatPanelController(ChatPanelContext context) {
        this.context = context;
        // The panel is created before the model, so the panel exists by the time a model action
        // can call syncPanel.
        this.panel = createPanel(context.getParentComposite());
        // The model reports its actions through onPanelAction, which resets the header bar and
        // then resyncs the panel.
        this.model = new CheckboxModel(context.getFilterState(), context.getOptions(), this::onPanelAction);
    }

    void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    ContextToolBar getPanel() {
        return panel;
    }

    /**
     * Order matters here: the model is initialized first so that syncPanel reads its checked
     * state, and the header bar is refreshed last.
     */
    void initialize() {
        model.initialize();
        syncPanel();
        context.getHeaderBar().refresh();
    }

    void reload() {
        model.reload();
    }

    boolean isChecked() {
        return model.isChecked();
    }

    void onCheckboxChanged(Object selection) {
        // Any non-Boolean selection, including null, is treated as unchecked.
        boolean checked = selection instanceof Boolean ? (Boolean) selection : false;
        model.setChecked(checked);
        syncPanel();
    }

    void syncPanel() {
        // Once the toolbar has been disposed, syncing does nothing, so late callbacks do not touch
        // a dead widget.
        if (SwtUtils.isDisposed(panel)) {
            return;
        }
        panel.setLocked(model.isChecked());
        panel.setContexts(context.getFilterState().getContexts());
    }

    String buildPromptText() {
        List<FilterTarget> targets = context.getFilterState().getItems();
        // The filter state's selected item is cast to FilterTarget. An empty selection becomes
        // null before it reaches PromptBuilder.
        FilterTarget selectedTarget = (FilterTarget) context.getFilterState().getSelectedItem().orElse(null);
        List<String> selectedValues = context.getFilterState().getValues();
        return PromptBuilder.build(model.isChecked(), selectedTarget, targets, selectedValues);
    }

    private ContextToolBar createPanel(Composite parent) {
        ContextToolBar contextToolbar = new ContextToolBar(parent, (java.util.function.Consumer<Boolean>) this::onPanelToggled, context.getSettingsReviewMessage());
        contextToolbar.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.CENTER).indent(5, 0).grab(true, false).build());
        return contextToolbar;
    }

    private void onPanelAction() {
        context.getHeaderBar().reset();
        context.getHeaderBar().refresh();
        context.getOnChange().run();
        syncPanel();
    }

    /**
     * The model is updated and the panel resynced before either listener runs. Listeners therefore
     * see the new checked state. The optional change listener runs before the context's change
     * callback.
     */
    private void onPanelToggled(boolean switched) {
        model.setChecked(switched);
        syncPanel();

        if (changeListener != null) {
            changeListener.run();
        }
        context.getOnChange().run();
    }
}
