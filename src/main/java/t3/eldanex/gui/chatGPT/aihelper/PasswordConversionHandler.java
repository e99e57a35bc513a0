/*
 * Describes a persisted tab whose page is a GlobalAiHelpComposite. It reports a fixed page kind
 * and type string, and builds the page from component parameters.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The saved state of the global AI helper panel ({@link GlobalAiHelpComposite}): its conversations and the
 * active one.
 */
public class PasswordConversionHandler extends TabDescriptorBase {
    public PasswordConversionHandler() {
        super();
    }

    /**
     * Rebuilds the descriptor from stored attributes; the base class does all of that work.
     */
    public PasswordConversionHandler(Map attrs) {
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

    public GlobalAiHelpComposite createPage(ComponentParams parms)
    {
        // Each call creates a new page and passes it this descriptor along with the parameters.
        return new GlobalAiHelpComposite(this, parms);
    }

    /**
     * Delegates to createPage, so both entry points build the same page.
     */
    @Override
    public Persistable createComponent(ComponentParams parms) {
        return createPage(parms);
    }
}
