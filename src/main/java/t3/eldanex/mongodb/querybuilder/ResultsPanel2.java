/*
 * Reacts to a choice in a group's operator combo by setting the matching operator, then refreshing
 * the group and its proposals.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The operator combo of a group: the chosen operator becomes the group's operator and the query
 * changes.
 */
class ResultsPanel2 extends SelectionAdapter {

    final QueryGroup group;

    ResultsPanel2(QueryGroup group) {
        this.group = group;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        int index = group.operatorCombo.getSelectionIndex();
        CollectionInfo[] values = CollectionInfo.values();
        // The combo index maps straight into CollectionInfo.values(); no selection gives -1 and
        // changes nothing.
        if (index < 0 || index >= values.length) {
            return;
        }
        group.setOperator(values[index]);
        group.refresh();
        group.refreshProposals();
    }
}
