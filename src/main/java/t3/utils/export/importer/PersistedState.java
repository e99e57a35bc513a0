/*
 * A StateMap tagged with the type name "CollectionImportTab"; the map constructor wraps entries
 * that were already saved.
 */
package t3.utils.export.importer;

import java.util.Map;

import t3.utils.state.StateMap;

/**
 * The saved state of a collection import tab; the tab is rebuilt from it by its (state, params)
 * constructor.
 */
public class PersistedState extends StateMap {

    public PersistedState() {
    }

    PersistedState(Map<?, ?> map) {
        super(map);
    }

    @Override
    public String getType() {
        return "CollectionImportTab";
    }
}
