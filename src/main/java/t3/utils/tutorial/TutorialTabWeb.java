/*
 * Describes a tab of type "TutorialTabWeb" with weight 1, whose control is obtained from
 * InAppTutorial.getTutorialTabControl using the ClosableTab stored under "tabItem" in the
 * component parameters.
 */
package t3.utils.tutorial;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.tabs.ClosableTab;

public class TutorialTabWeb extends TabDescriptorBase {

    public TutorialTabWeb(Map map) {
        super( map );
    }

    public TutorialTabWeb() {
    }

    @Override
    public Persistable createTab( ComponentParams ps ) {
        return createTabControl( ps );
    }
    public TutorialTabControl createTabControl( ComponentParams ps ) {

        // The cast assumes the "tabItem" entry is a ClosableTab, and a non-null value of any other
        // type throws ClassCastException.
        ClosableTab tabItem = (ClosableTab) ps.get( "tabItem" );
        return InAppTutorial.getTutorialTabControl( tabItem );
    }
    @Override
    public int weight() {
        return 1;
    }
    @Override
    public String getType() {
        return "TutorialTabWeb";
    }
}
