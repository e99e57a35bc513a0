/*
 * Labels a diff row's target side with its styled path, using the target connection whose id
 * matches the record's connection id.
 */
package app.compare.ui;

import java.util.Objects;

import org.eclipse.jface.viewers.StyledString;

import app.evnorio.DiffRecord;
import app.diff.row.TreeDiffRow;
import app.eldanex.gui.StyledLabels;
import app.utils.connman.Connection;

class TargetItemLabelProvider extends t3.utils.swt.StyledLabelProvider {

    TargetItemLabelProvider(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    public StyledString getStyledText(final Object element) {
        final DiffRecord rec = ((TreeDiffRow)element).getTargetRecord();
        Connection srcConn = null;
        // The loop scans all target connections, so the last match wins. With no match, srcConn
        // stays null and is passed to stylePath.
        for (final Connection c: this.tab.targetConnections) {
            if (Objects.equals(rec.getConnectionId(), c.getId())) {
                srcConn = c;
            }
        }
        return StyledLabels.stylePath(srcConn, rec.getName(), rec.getPath());
    }

}
