package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class GlobalAiHelpComposite extends TabDescriptorBase {
    public GlobalAiHelpComposite() {
        super();
    }

    public GlobalAiHelpComposite(Map attrs) {
        super(attrs);
    }


    @Override
    public int getPageKind()
    {
        // Fixed page kind for this descriptor type.
        return 6;
    }

    @Override
    public String getType()
    {
        // The type string is a literal, so renaming the class does not change it.
        return "GlobalAiHelpComposite";
    }

    public ViewMode createPage(ComponentParams parms)
    {
        return new ViewMode(this, parms);
    }

    /**
     * Delegates to createPage, so both entry points build the same ViewMode page.
     */
    @Override
    public Persistable createComponent(ComponentParams parms) {
        return createPage(parms);
    }
}
