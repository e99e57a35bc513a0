/*
 * Member area of a query group. It is double-buffered so the drop markers the group paints on it
 * don't flicker. Its margin is 0 for the root group and 5 for nested groups, and it spans both
 * columns of the group's layout.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The area of a query builder group that holds its members, each below the label that joins it to
 * the members before it (two columns: label, member). The group paints drop markers on it.
 */
class HoverCanvas extends Composite {

    final QueryGroup group;

    HoverCanvas(QueryGroup group) {
        super(group, SWT.DOUBLE_BUFFERED);
        this.group = group;
        setLayout(GridLayoutBuilder.builder().numColumns(2).equalWidth(false).margins(group.isRoot() ? 0 : 5, 5).spacing(5, 3).build());
        setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, false).span(2, 1).build());
    }
}
