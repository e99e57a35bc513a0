/*
 * Builds a sidebar cell of fixed height with a centred icon label inside it. Clicks on either the
 * cell or the icon go to one SidebarMouseUpListener, which runs the action. The tooltip is copied
 * onto both widgets so it shows wherever the pointer rests.
 */
package t3.eldanex.gui.sidebar;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.GridDataBuilder;

/**
 * A button of the sidebar's strip: an icon that opens its section or view when clicked, shown
 * active while that is open.
 */
public class SidebarButton extends SidebarItem {

    private final Label icon;

    public SidebarButton(Composite parent, Image image, Supplier<Boolean> activeSupplier, Runnable action, String tooltip) {
        super(parent, activeSupplier, SWT.NONE);
        // Grabs horizontal space only and fixes the height at 36, so every strip button is the
        // same height.
        setLayoutData(GridDataBuilder.createPlain().grab(true, false).size(-1, 36).build());

        icon = new Label(this, SWT.CENTER);
        icon.setImage(image);
        icon.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.CENTER, SWT.CENTER).build());
        icon.setCursor(handCursor);
        icon.addMouseTrackListener(createMouseTrackListener());

        // One listener goes on both widgets because the label covers most of the cell, and SWT
        // delivers mouse events to the child under the pointer, not to its parent.
        SidebarMouseUpListener click = new SidebarMouseUpListener(this, action);
        addMouseListener(click);
        icon.addMouseListener(click);
        setToolTipText(tooltip);
        // Sets the starting background only after the icon label exists.
        updateBackground();
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        icon.setToolTipText(text);
    }

    public void setImage(Image image) {
        icon.setImage(image);
    }
}
