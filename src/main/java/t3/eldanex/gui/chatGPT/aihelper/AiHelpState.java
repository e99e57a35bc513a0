/*
 * Describes the in-tab AI helper's saved state for the tab persistence base and builds its view.
 * The constructor with a map passes saved values to TabDescriptorBase, and getType and
 * getLayoutVersion identify this kind of tab. Both createComponent and createComposite construct a
 * new AiHelpComposite bound to this descriptor.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The saved state of the in-tab AI helper ({@link AiHelpComposite}): question, prompt data, conversation and
 * source collections. Layout version 3 keeps answers as Markdown.
 */
public class AiHelpState extends TabDescriptorBase {

    public AiHelpState() {
        super();
    }

    public AiHelpState(Map<String, Object> args) {
        super(args);
    }

    /**
     * Reported as 3, the layout version in which answers are saved as Markdown.
     */
    @Override
    public int getLayoutVersion() {
        // Layout version reported to the persistence base class for this tab.
        return 3;
    }

    @Override
    public String getType() {
        return "AiHelpComposite";
    }

    /**
     * createComponent returns this same view, so both paths build an AiHelpComposite bound to this descriptor.
     */
    public AiHelpComposite createComposite(ComponentParams cp) {
        // Each call builds a new view; nothing here keeps or reuses an earlier one.
        return new AiHelpComposite(this, cp);
    }

    @Override
    public Persistable createComponent(ComponentParams cp) {
        // The covariant result lets callers that need the concrete view skip a cast.
        return createComposite(cp);
    }
}
