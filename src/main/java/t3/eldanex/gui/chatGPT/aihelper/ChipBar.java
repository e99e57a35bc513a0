/*
 * Rebuilds the chip labels whenever the attached targets change, then resizes the popup shell to
 * fit them. Old chips are disposed before new ones are made, and the shell is resized only while
 * it is showing.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.gui.ColorUtils;
import t3.eldanex.gui.chatGPT.ChatColors;

/**
 * The attached context targets shown as chips above the context picker's tree; the popup grows with the chips'
 * rows up to its maximum height.
 */
final class ChipBar {
    private final Composite container;
    private final Shell shell;
    private final int maxHeight;

    ChipBar(Composite container, Shell shell, int maxHeight) {
        this.container = container;
        this.shell = shell;
        this.maxHeight = maxHeight;
    }

    void setChips(List<?> chips) {
        if (container.isDisposed()) {
            return;
        }
        // Every child of the container is a chip made here, so clearing all children before adding
        // keeps chips from piling up.
        for (Control child : container.getChildren()) {
            child.dispose();
        }
        if (chips != null) {
            for (Object chip : chips) {
                Label label = new Label(container, SWT.BORDER);
                label.setText(" " + chip + " ");
                label.setBackground(ChatColors.BUBBLE_BACKGROUND);
                label.setForeground(ColorUtils.lighten(container.getForeground(), 40));
                if (chip instanceof FilterTarget target) {
                    // Only FilterTarget chips get a tooltip; other objects show just their
                    // toString text.
                    label.setToolTipText(target.scope() == ContextScope.TAB ? "Tab" : "Collection of " + target.connectionName());
                }
            }
        }
        container.getParent().layout(true, true);
        if (!shell.isDisposed() && shell.isVisible()) {
            // The height is maxHeight plus the chips' height, capped at twice maxHeight. With
            // maxHeight 300 and chips 40 high the shell becomes 340; with chips 400 high it stops
            // at 600.
            int height = Math.min(maxHeight + container.computeSize(shell.getSize().x, SWT.DEFAULT).y, maxHeight * 2);
            shell.setSize(shell.getSize().x, Math.max(maxHeight, height));
        }
    }
}
