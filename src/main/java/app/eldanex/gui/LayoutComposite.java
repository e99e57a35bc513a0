/*
 * A Composite that keeps a reference to the OwnerPanel given at construction.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

public class LayoutComposite extends Composite {

    final OwnerPanel outerPanel;

    public LayoutComposite(OwnerPanel op, Composite parent, int flags) {
        super(parent, flags);
        this.outerPanel = op;
    }

}
