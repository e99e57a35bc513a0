package t3.utils.gui.fx.controls.embed.bridge;

import javafx.embed.swt.FXCanvas;

import org.eclipse.swt.widgets.Composite;

/**
 * An SWT control that shows a JavaFX scene (set with setScene), e.g. the schema explorer's breadcrumb bar.
 */
public class AppWindow extends FXCanvas {

    public AppWindow(Composite parent, int style) {
        super(parent, style);
    }
}
