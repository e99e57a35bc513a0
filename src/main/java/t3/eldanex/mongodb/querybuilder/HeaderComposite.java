/*
 * Header strip composite created inside a query group, keeping a reference to that group for its
 * children; it sets no layout of its own.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The header row of a query builder group: move icon, operator combo and the group's buttons.
 */
class HeaderComposite extends Composite {

    final QueryGroup group;

    HeaderComposite(QueryGroup group) {
        super(group, SWT.NONE);
        this.group = group;
    }
}
