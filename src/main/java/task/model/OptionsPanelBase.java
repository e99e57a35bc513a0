/*
 * Fills a comparison tab descriptor with what a data compare tab needs to open a saved task. The
 * comparison set is taken from the task's map form and stored as it is. It is then deserialized
 * only to read its source and target connection ids, which are stored as lists of strings.
 */
package task.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.compare.ui.ComparisonTabDescriptor;
import t3.utils.export.model.ComparisonSet;

/**
 * The comparison tab state that opens a data compare task: the task's id and name, its
 * comparison set and the ids of its source and target connections.
 */
class OptionsPanelBase extends ComparisonTabDescriptor {

    OptionsPanelBase(DataCompareTask task) {
        super();
        put("taskId", task.getId());
        put("name", task.getName());
        put("unsavedChanges", false);
        Map setMap = (Map) task.toMap().get("comparisonSet");
        put("comparisonSet", setMap);
        ComparisonSet set = (ComparisonSet) ComparisonSet.deserialize("DCSUnit", setMap);
        put("sourceConnectionIds", idStrings(set.getSourceIds()));
        put("targetConnectionIds", idStrings(set.getTargetIds()));
    }

    private static List<String> idStrings(List<?> ids) {
        List<String> result = new ArrayList<>();
        // A null id list gives an empty list. UUIDs become their text form and other values go
        // through String.valueOf, so a null entry becomes "null".
        if (ids != null) {
            for (Object id : ids) {
                result.add(id instanceof UUID ? id.toString() : String.valueOf(id));
            }
        }
        return result;
    }
}
