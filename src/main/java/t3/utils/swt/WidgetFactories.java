/*
 * A holder that cannot be instantiated and re-exports shared WidgetFactory2 instances under more
 * names; each field refers to an existing instance rather than a new factory, so several names
 * reach the same object.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/** The widget kinds of {@link WidgetFactory2} under the names the global toolbar and preference pages use. */
public final class WidgetFactories {

    public static final WidgetFactory2<Table> TABLE_FACTORY = WidgetFactory2.TABLE;
    public static final WidgetFactory2<Text> TEXT_FACTORY = WidgetFactory2.TEXT;
    /**
     * TOOLBAR_FACTORY holds the same instance as alternateToolBarFactory below, so both yield the
     * same kind of toolbar.
     */
    public static final WidgetFactory2<ToolBar> TOOLBAR_FACTORY = WidgetFactory2.TOOL_BAR;

    /** The global toolbar: labels below the icons. */
    public static final WidgetFactory2<ToolBar> toolBarFactory = WidgetFactory2.FLAT_TOOLBAR;
    /** The compact global toolbar of the other editions: labels beside small icons. */
    public static final WidgetFactory2<ToolBar> alternateToolBarFactory = WidgetFactory2.TOOL_BAR;

    private WidgetFactories() {
    }
}
