/*
 * Tab descriptor for the JSON import tab: it reports the type name "JSONImportTab" and priority 1,
 * and createTab builds a JsonImportTab2 from the given parameters through createTabItem.
 */
package t3.utils.export.importer;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class JsonImportTab extends TabDescriptorBase {

    public JsonImportTab() {
        super();
    }

    /**
     * Builds the descriptor from a saved parameter map.
     */
    public JsonImportTab(Map params) {
        super(params);
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String getType() {
        return "JSONImportTab";
    }

    public JsonImportTab2 createTabItem(ComponentParams data) {
        return new JsonImportTab2(this, data);
    }

    @Override
    public Persistable createTab(ComponentParams astate) {
        return createTabItem(astate);
    }
}
