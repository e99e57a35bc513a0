/*
 * A chat input panel for the global AI helper that starts with the chat placeholder shown and
 * keeps a reference to its owning composite.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.chatGPT.AiSettings;

/**
 * The global AI helper's question input: sending is possible once the AI helper is set up and no answer is being
 * generated.
 */
class ReviewPanelFactory extends ChatInputPanel {
    final GlobalAiHelpComposite owner;

    ReviewPanelFactory(GlobalAiHelpComposite owner, Composite parent, ReviewPanelArgs args, String promptLabel) {
        this.owner = owner;
        super(parent, args, promptLabel);
        showChatPlaceholder();
    }

    /**
     * Whether input can be submitted depends only on AiSettings reporting AI as enabled.
     */
    @Override
    public boolean canSubmit() {
        return AiSettings.isAiEnabled();
    }
}
