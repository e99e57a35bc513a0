/*
 * A composite that forces its background onto all its children and passes background changes down
 * to nested ThemedComposites.
 */
package t3.utils.gui.settings.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A composite whose background is taken over by all its children (labels, buttons ...), so that
 * a coloured pane of the preferences dialog looks the same throughout.
 */
public class ThemedComposite extends Composite {

    public ThemedComposite(Composite parent, int style) {
        super(parent, style);
        // INHERIT_FORCE makes every child draw with this composite's background, even controls
        // that would otherwise keep their own.
        setBackgroundMode(SWT.INHERIT_FORCE);
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        // Only direct ThemedComposite children are set here, but each of them runs this same
        // override, so the colour reaches every nested level.
        for (Control child : getChildren()) {
            if (child instanceof ThemedComposite) {
                child.setBackground(color);
            }
        }
    }
}
