package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The Tab descriptor for the AI Helper Tab.
 */
public class AiHelpComposite extends TabDescriptorBase {

    public AiHelpComposite() {
        super();
    }

    public AiHelpComposite(Map<String, Object> args) {
        super(args);
    }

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
     * createComponent returns this same view, so both paths build an AiHelpCompositeView bound to
     * this descriptor.
     */
    public AiHelpCompositeView createComposite(ComponentParams cp) {
        return new AiHelpCompositeView(this, cp);
    }

    @Override
    public Persistable createComponent(ComponentParams cp) {
        return createComposite(cp);
    }
}
