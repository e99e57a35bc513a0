/*
 * Input panel for the AI helper: it allows a submit only when the owner's AI service reports
 * itself available and AI is enabled in settings. It also swaps in a compact outer grid with 4 px
 * vertical spacing, whose last margin is 0 on macOS and 5 elsewhere.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import t3.eldanex.gui.chatGPT.AiSettings;
import app.utils.Platform;
import t3.utils.swt.GridLayoutBuilder;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

class AiHelperInputPanel extends ChatInputBase {
    final AiHelpComposite owner;

    AiHelperInputPanel(AiHelpComposite owner, Composite parent, Runnable onEnter, Runnable onSend, Runnable onStop) {
        // Set before super(): the base constructor already asks canSubmit(), which reads the owner.
        this.owner = owner;
        super(parent, onEnter, onSend, onStop);
    }

    @Override
    public boolean canSubmit() {
        var hasService = owner.aiService.isAvailable();
        var enabled = AiSettings.isAiEnabled();
        return hasService && enabled;
    }

    @Override
    protected GridLayout createOuterLayout() {
        var insertWidth = Platform.isMac() ? 0 : 5;
        return GridLayoutBuilder.createCompact().spacing(0, 4).margins(5, 5, 5, insertWidth).columns(1).build();
    }
}
