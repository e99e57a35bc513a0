/*
 * A composite that shows content inside a dashed, rounded border drawn by its own paint listener.
 * Empty labels above and below a centred body take the spare height, so the body sits in the
 * middle. Callers fill that body through configureContent. The colour setters pass their colour on
 * to every child, so the panel looks uniform.
 */
package app.compare.ui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class PlaceholderPanel extends Composite {

    public PlaceholderPanel(final Composite parent)
    {
        super(parent, SWT.NONE);
        // Fill the parent container
        setLayoutData(GridDataBuilder.create().grab(true, true).build());

        // Draw dashed rounded border
        addPaintListener(event -> {
            // With a scaled inset d of 3 on a 200 by 100 panel, the border starts at (3,3),
            // measures 193 by 93 and has corner arcs of 6. The extra minus one makes the right and
            // bottom insets match the left and top, since the outline covers width plus one
            // pixels.
            final Point size = getSize();
            final int borderedDiameter = SwtUtils.scale(3);
            event.gc.setLineStyle (SWT.LINE_DASH);
            event.gc.setForeground (getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            // The area is filled with the gc background before the outline is drawn over it.
            event.gc.fillRectangle(0, 0, size.x, size.y);
            event.gc.drawRoundRectangle(borderedDiameter, borderedDiameter, size.x - 2 * borderedDiameter - 1, size.y - 2 * borderedDiameter - 1, 2 * borderedDiameter, 2 * borderedDiameter);
        });


        // Set layout
        setLayout(GridLayoutBuilder.create().size(-1, 20).margins(10, 10).build());

        // Top line
        this.topLabel = new Label(this, SWT.NONE);
        this.topLabel.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        // Content area, filled via configureContent
        this.body = new Composite(this, SWT.NONE);
        this.body.setLayout(GridLayoutBuilder.create().size(-1, 20).build());
        this.body.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());

        // Bottom line
        this.bottomLabel = new Label(this, SWT.NONE);
        this.bottomLabel.setLayoutData(GridDataBuilder.create().grab(true, true).build());
    }

    private final Label topLabel, bottomLabel;

    private final Composite body;

    /**
     * Hands the body composite to the consumer, which adds its own widgets and layout.
     */
    public void configureContent (final Consumer<Composite> consumer)
    {
        consumer.accept(this.body);
    }

    @Override
    public void setBackground(final Color color)
    {
        super.setBackground(color);
        this.topLabel.setBackground(color);
        this.body.setBackground(color);
        this.bottomLabel.setBackground(color);
    }

    @Override
    public void setForeground(final Color color)
    {
        super.setForeground(color);
        this.topLabel.setForeground(color);
        this.body.setForeground(color);
        this.bottomLabel.setForeground(color);
    }
}
