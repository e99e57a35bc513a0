/*
 * A PipelineBar with its maximize and minimize buttons hidden; the border flag goes straight to
 * PipelineBar.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Composite;

/**
 * The tab folder with the application's usual look for pages added by title.
 */
public class DefaultPipelineBar extends PipelineBar {

    public DefaultPipelineBar(Composite parent, boolean border) {
        super(parent, border);
        setMaximizeVisible(false);
        setMinimizeVisible(false);
    }
}
