/*
 * A TargetSpec subtype for collection imports; it adds no state, only a narrowed return type and
 * the map constructor.
 */
package t3.utils.export.model;

import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.utils.export.InsertionMode;
import t3.utils.export.units.TargetSpec;

/**
 * The collection an import item writes to: a {@link TargetSpec} under the name the collection
 * import uses.
 */
public class ImportTargetSpec extends TargetSpec {

    public ImportTargetSpec(UUID connectionId, String database, String collection, InsertionMode insertionMode) {
        super(connectionId, database, collection, insertionMode);
    }

    private ImportTargetSpec(Map map) {
        super(map);
    }

    @Override
    public ImportTargetSpec withMaskingUnit(TabState maskingUnit) {
        // The parent's result is ignored and this is returned, so chained calls keep the
        // ImportTargetSpec type.
        super.withMaskingUnit(maskingUnit);
        return this;
    }

    static ImportTargetSpec fromMap(Map map) {
        // Restores whatever TargetSpec's map constructor reads.
        return new ImportTargetSpec(map);
    }
}
