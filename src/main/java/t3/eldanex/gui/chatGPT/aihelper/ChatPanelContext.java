/*
 * Carries what the context toolbar's controller needs, read through getters and never changed
 * after construction. The constructor builds the HeaderBar itself from the given parts. Its reset
 * invalidates the conversation history, and its refresh lays the owning helper out again. The
 * owner is captured only by that HeaderBar and not kept as a field.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.widgets.Composite;

/**
 * What the context toolbar's controller works with: where it sits, the context model, the prompt data, and what to
 * do after the context changed or the toolbar's context toggle is pressed.
 */
final class ChatPanelContext {

    /** The part of the helper refreshed after the context changed. */
    interface HeaderBar {
        /** The prompt data no longer fits the context. */
        void reset();

        /** Lays the helper out again. */
        void refresh();
    }

    private final Composite parentComposite;
    private final HeaderBar headerBar;
    private final PromptDataSource filterState;
    private final ConversationHistory options;
    /**
     * Run by the controller after the context changed.
     */
    private final Runnable onChange;
    /**
     * Passed through as given; getSettingsReviewMessage returns this same runnable.
     */
    private final Runnable settingsReviewMessage;

    ChatPanelContext(Composite parentComposite, GlobalAiHelpComposite owner, PromptDataSource filterState,
            ConversationHistory options, Runnable onChange, Runnable settingsReviewMessage) {
        this.parentComposite = parentComposite;
        this.filterState = filterState;
        this.options = options;
        this.onChange = onChange;
        this.settingsReviewMessage = settingsReviewMessage;
        // The anonymous HeaderBar captures options and owner, so reset and refresh always act on
        // this helper's history and composite.
        this.headerBar = new HeaderBar() {
            @Override
            public void reset() {
                options.invalidate();
            }

            @Override
            public void refresh() {
                // Laying out a disposed composite would throw, so refresh does nothing once the
                // helper is gone.
                if (!owner.isDisposed()) {
                    owner.layout(true, true);
                }
            }
        };
    }

    Composite getParentComposite() {
        return parentComposite;
    }

    HeaderBar getHeaderBar() {
        return headerBar;
    }

    PromptDataSource getFilterState() {
        return filterState;
    }

    ConversationHistory getOptions() {
        return options;
    }

    Runnable getOnChange() {
        return onChange;
    }

    /** Opens or closes the context picker. */
    Runnable getSettingsReviewMessage() {
        return settingsReviewMessage;
    }
}
