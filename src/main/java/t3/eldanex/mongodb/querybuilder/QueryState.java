/*
 * Stores a query builder group's saved properties under type GroupContainer, version 1, and reads
 * back its glue operator; createComponent builds the live QueryGroup from this state and the given
 * parameters.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a query builder group: its operator ("glue") and the states of its members. It
 * rebuilds a {@link QueryGroup}.
 */
public class QueryState extends TabDescriptorBase {

    public QueryState() {
    }

    public QueryState(Map properties) {
        super(properties);
    }

    @Override
    public String getType() {
        return "GroupContainer";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /** The saved group operator, or null when the saved name is unknown. */
    public CollectionInfo getGlueOperator() {
        // Reads the glue property as a name and maps it through CollectionInfo.fromInternalName.
        return CollectionInfo.fromInternalName((String) get("glue"));
    }

    @Override
    public Persistable createComponent(ComponentParams params) {
        return new QueryGroup(this, params);
    }
}
