/*
 * A ScrolledComposite with both scrollbars that stretches its content to the visible area. After
 * each layout it sets its minimum size to the content's preferred size, so scrollbars appear once
 * the area gets smaller than that.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

/**
 * A scrolled area whose content keeps its preferred size; laying it out again recomputes the
 * scrollable size (needed on macOS after the content changed).
 */
public class ScrollableContainer extends ScrolledComposite {

    public ScrollableContainer(Composite parent, int style) {
        super(parent, style | SWT.V_SCROLL | SWT.H_SCROLL);
        // With both expansions on, the content fills the visible area whenever that area is larger
        // than the minimum size.
        setExpandHorizontal(true);
        setExpandVertical(true);
    }

    @Override
    public void layout(boolean changed, boolean all) {
        super.layout(changed, all);
        // Runs after super.layout; it is skipped while there is no content, or after the content
        // was disposed, when computeSize cannot be called.
        if (getContent() != null && !getContent().isDisposed()) {
            setMinSize(getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }
    }
}
