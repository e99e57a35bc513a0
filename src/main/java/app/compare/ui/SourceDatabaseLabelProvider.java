/*
 * Label provider showing the styled name of a row's target record, with the open target connection
 * whose id matches the record's connection id.
 */
package app.compare.ui;

import java.util.Objects;

import org.eclipse.jface.viewers.StyledString;

import app.diff.row.TreeDiffRow;
import app.eldanex.gui.StyledLabels;
import app.evnorio.DiffRecord;
import app.utils.connman.Connection;

/**
 * Styled database name of the target record, using the target connection with a matching id (the database column
 * next to the target server).
 */
class SourceDatabaseLabelProvider extends t3.utils.swt.StyledLabelProvider {

    final ComparisonTabView tab;

    SourceDatabaseLabelProvider(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public StyledString getStyledText(final Object element) {
        final DiffRecord rec = ((TreeDiffRow) element).getTargetRecord();
        Connection connection = null;
        // All target connections are scanned and the last match wins; with no match, null is
        // passed to StyledLabels.styleName together with the name.
        for (final Object c : this.tab.targetConnections) {
            if (Objects.equals(rec.getConnectionId(), ((Connection) c).getId())) {
                connection = (Connection) c;
            }
        }
        return StyledLabels.styleName(connection, rec.getName());
    }
}
