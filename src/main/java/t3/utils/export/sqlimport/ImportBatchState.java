/*
 * Holds the SQL import tab's saved state as a StateMap, and getType always reports the fixed name
 * "SqlImportTab".
 */
package t3.utils.export.sqlimport;

import java.util.Map;

import t3.utils.state.StateMap;

/**
 * The saved state of a SQL import tab; the tab is rebuilt from it by its (state, params)
 * constructor.
 */
public class ImportBatchState extends StateMap {

    public ImportBatchState() {
    }

    /**
     * Package-private, so only this package rebuilds a state from a saved map.
     */
    ImportBatchState(Map<?, ?> map) {
        super(map);
    }

    @Override
    public String getType() {
        return "SqlImportTab";
    }
}
