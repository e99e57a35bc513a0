/*
 * Labels a diff row's source side with its styled name, taken from the source connection whose id
 * matches the record's connection id.
 */
package app.compare.ui;

import java.util.Objects;

import org.eclipse.jface.viewers.StyledString;

import app.evnorio.DiffRecord;
import app.diff.row.TreeDiffRow;
import app.eldanex.gui.StyledLabels;
import app.utils.connman.Connection;

class SourceItemLabelProvider extends t3.utils.swt.StyledLabelProvider {

    SourceItemLabelProvider(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    public StyledString getStyledText(final Object element) {
        final DiffRecord rec = ((TreeDiffRow)element).getSourceRecord();
        Connection srcConn = null;
        // There is no break, so duplicate ids resolve to the last match. An unmatched id leaves
        // srcConn null for styleName.
        for (final Connection c: this.tab.sourceConnections) {
            if (Objects.equals(rec.getConnectionId(), c.getId())) {
                srcConn = c;
            }
        }
        return StyledLabels.styleName(srcConn, rec.getName());
    }

}
