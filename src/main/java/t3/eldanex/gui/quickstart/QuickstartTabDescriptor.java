/*
 * Creates and persists the quickstart tab. createComponent builds a QuickstartPage from the given
 * parameters, whose "parent" entry must hold the container. The type string and version identify
 * the saved descriptor, and the Map constructor hands saved data to the base class.
 */
package t3.eldanex.gui.quickstart;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Descriptor for the QuickstartTab.
 *
 */
public class QuickstartTabDescriptor extends TabDescriptorBase
{
    public QuickstartTabDescriptor()
    {
    }

    public QuickstartTabDescriptor(Map docMap)
    {
        super(docMap);
    }

    public QuickstartPage createTab(ComponentParams params)
    {
        return new QuickstartPage(this, params);
    }

    @Override
    public int getVersion()
    {
        return 1;
    }

    @Override
    public String getType()
    {
        // Matches the typeName constant in QuickstartPage.
        return "WelcomeTabWeb";
    }

    @Override
    public Persistable createComponent(ComponentParams params)
    {
        return createTab(params);
    }
}
