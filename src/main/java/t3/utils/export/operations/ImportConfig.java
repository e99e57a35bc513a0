/*
 * A TargetSpec subtype that exposes the masking unit as the tab state; it keeps no state of its
 * own.
 */
package t3.utils.export.operations;

import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.utils.export.InsertionMode;
import t3.utils.export.units.TargetSpec;

/**
 * Where an import operation writes: a {@link TargetSpec} under the names the JSON import uses (its
 * masking unit is the tab state).
 */
public class ImportConfig extends TargetSpec {

    public ImportConfig(UUID connectionId, String database, String collection, InsertionMode insertionMode) {
        super(connectionId, database, collection, insertionMode);
    }

    private ImportConfig(Map map) {
        super(map);
    }

    /** Sets the masking unit; returns this for chaining. */
    public ImportConfig withTabState(TabState tabState) {
        // Delegates to withMaskingUnit and ignores its result, so the chain stays typed as
        // ImportConfig.
        withMaskingUnit(tabState);
        return this;
    }

    public TabState getTabState() {
        // Returns the value withTabState set, as held by TargetSpec.
        return getMaskingUnit();
    }

    public static ImportConfig fromMap(Map map) {
        // The map is read by TargetSpec's map constructor.
        return new ImportConfig(map);
    }
}
