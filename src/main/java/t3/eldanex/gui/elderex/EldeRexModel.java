/*
 * Persisted tab descriptor whose type string identifies it when tabs are saved and restored.
 * createComponent takes the "parent" param, casts it to Composite and passes it to
 * EldeRexTab.getInstance.
 */
package t3.eldanex.gui.elderex;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The saved state of the Team Sharing tab; restoring it opens the tab again (it holds nothing else).
 */
public class EldeRexModel extends TabDescriptorBase {

    static final String TYPE = "EldeRexTab";

    public EldeRexModel() {
        super();
    }

    public EldeRexModel(Map<?, ?> map) {
        super(map);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /** Opens the tab in the "parent" composite of the params. */
    @Override
    public Persistable createComponent(ComponentParams params) {
        // The "parent" param must be a Composite; any other type fails the cast.
        return EldeRexTab.getInstance((Composite) params.getParam("parent"));
    }
}
