/*
 * A holder that cannot be instantiated and maps further names onto shared WidgetFactory2
 * instances, several of them aliases of one another, so either name gives the same factory object.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/** The widget kinds of {@link WidgetFactory2} under the names the documents view and the dialogs use. */
public final class WidgetFactory {

    public static final WidgetFactory2<Text> TEXT = WidgetFactory2.TEXT;

    /** Editable combos. */
    public static final WidgetFactory2<Combo> COMBO = WidgetFactory2.COMBO;
    /**
     * PAGE_SIZE_COMBO is the same editable combo factory as COMBO.
     */
    public static final WidgetFactory2<Combo> PAGE_SIZE_COMBO = WidgetFactory2.COMBO;

    /** Read-only combos. */
    public static final WidgetFactory2<Combo> VIEW_TYPE_COMBO = WidgetFactory2.comboFactory;
    /**
     * The field named factory is the same instance as VIEW_TYPE_COMBO.
     */
    public static final WidgetFactory2<Combo> factory = WidgetFactory2.comboFactory;

    public static final WidgetFactory2<ToolBar> TOOLBAR = WidgetFactory2.TOOL_BAR;
    /**
     * TOOLBAR and TOOL_BAR are one instance, and so are FLAT_TOOLBAR and NAV_TOOLBAR below.
     */
    public static final WidgetFactory2<ToolBar> TOOL_BAR = WidgetFactory2.TOOL_BAR;
    public static final WidgetFactory2<ToolBar> FLAT_TOOLBAR = WidgetFactory2.FLAT_TOOLBAR;
    public static final WidgetFactory2<ToolBar> NAV_TOOLBAR = WidgetFactory2.FLAT_TOOLBAR;

    public static final WidgetFactory2<Tree> TREE = WidgetFactory2.TREE;

    private WidgetFactory() {
    }
}
