/*
 * Labels a diff row's source side with its styled path, using the source connection whose id
 * matches the record's connection id.
 */
package app.compare.ui;

import java.util.Objects;

import org.eclipse.jface.viewers.StyledString;

import app.evnorio.DiffRecord;
import app.diff.row.TreeDiffRow;
import app.eldanex.gui.StyledLabels;
import app.utils.connman.Connection;

class DiffSideLabelProvider extends t3.utils.swt.StyledLabelProvider {

    DiffSideLabelProvider(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    public StyledString getStyledText(final Object element) {
        final DiffRecord rec = ((TreeDiffRow)element).getSourceRecord();
        Connection srcConn = null;
        // The loop scans every connection without stopping, so with duplicate ids the last match
        // wins. With no match, srcConn stays null and is passed on as is.
        for (final Connection c: this.tab.sourceConnections) {
            if (Objects.equals(rec.getConnectionId(), c.getId())) {
                srcConn = c;
            }
        }
        return StyledLabels.stylePath(srcConn, rec.getName(), rec.getPath());
    }

}
