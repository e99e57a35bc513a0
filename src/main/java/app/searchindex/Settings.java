package app.searchindex;

import java.util.Map;

import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a search index tab: the connection, database and collection it shows, and the states of the
 * parts of the tab that keep their own.
 */
public class Settings extends TabDescriptorBase {

    public Settings() {
        super();
    }

    public Settings(Map<?, ?> map) {
        super(map);
    }

    @Override
    public String getType() {
        return "SearchIndexTab";
    }

    /** Keeps the state of a part of the tab under its key, when the part saves one. */
    public void addPersistable(Object part) {
        if (part instanceof Persistable persistable) {
            TabDescriptorBase state = persistable.getSavedState();
            if (state != null) {
                put(persistable.getCompositeKey(), state);
            }
        }
    }
}
