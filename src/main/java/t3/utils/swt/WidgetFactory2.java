/*
 * Builds SWT widgets from a fixed pairing of constructor reference, style bits and optional setup
 * step. Each public constant holds one such pairing, and create applies the constructor to the
 * parent and style, then runs the setup on the new widget. Many constants are only further names
 * for the same instance, so TOOLBAR, HEADER and DEFAULT are the one object TOOL_BAR and compare
 * equal by identity. The static map of greyed images is shared by all instances and filled on
 * demand by createDisabledImage.
 */
package t3.utils.swt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/**
 * Creates the standard widgets of the application (text fields, combos, toolbars, trees, tables) with one
 * consistent style. Each constant is a factory for one kind of widget; several names stand for the same kind.
 */
public final class WidgetFactory2<T extends Control> {

    // region text fields
    public static final WidgetFactory2<Text> TEXT = new WidgetFactory2<>(Text::new, SWT.BORDER | SWT.SINGLE);
    /**
     * An alias of TEXT, not a second factory, so any change to TEXT's style reaches every alias.
     */
    public static final WidgetFactory2<Text> TEXT_FIELD = TEXT;
    public static final WidgetFactory2<Text> textFactory = TEXT;

    public static final WidgetFactory2<Text> MULTI_LINE_TEXT =
            new WidgetFactory2<>(Text::new, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

    public static final WidgetFactory2<Text> PASSWORD_FIELD =
            new WidgetFactory2<>(Text::new, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
    public static final WidgetFactory2<Text> passwordFactory = PASSWORD_FIELD;
    // endregion

    // region combos
    /** An editable drop-down combo. */
    public static final WidgetFactory2<Combo> COMBO = new WidgetFactory2<>(Combo::new, SWT.DROP_DOWN | SWT.BORDER);
    /**
     * ARRAY_COMBO shares the editable COMBO, while comboFactory and its aliases below give the
     * read-only kind.
     */
    public static final WidgetFactory2<Combo> ARRAY_COMBO = COMBO;

    /** A read-only combo: the user picks one of its items. */
    public static final WidgetFactory2<Combo> comboFactory = new WidgetFactory2<>(Combo::new, SWT.DROP_DOWN | SWT.READ_ONLY);
    public static final WidgetFactory2<Combo> COMBO_WIDGET = comboFactory;
    public static final WidgetFactory2<Combo> OPERATOR_COMBO = comboFactory;
    // endregion

    // region toolbars
    /** A flat toolbar whose item texts stand to the right of their images. */
    public static final WidgetFactory2<ToolBar> TOOL_BAR = new WidgetFactory2<>(ToolBar::new, SWT.FLAT | SWT.RIGHT);
    /**
     * Every name from here to FACTORY is the TOOL_BAR instance, so each yields a FLAT | RIGHT
     * toolbar.
     */
    public static final WidgetFactory2<ToolBar> TOOLBAR = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> TOOLBAR_WIDGET = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> TOOLBAR_FACTORY = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> toolBarFactory = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> toolBarProvider = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> ACTION_TOOLBAR = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> HEADER = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> SECTION = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> INSTANCE = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> DEFAULT = TOOL_BAR;
    public static final WidgetFactory2<ToolBar> FACTORY = TOOL_BAR;

    /** A flat toolbar of image buttons, texts below their images. */
    public static final WidgetFactory2<ToolBar> FLAT_TOOLBAR = new WidgetFactory2<>(ToolBar::new, SWT.FLAT);
    public static final WidgetFactory2<ToolBar> compactToolBarFactory = FLAT_TOOLBAR;
    // endregion

    // region trees and tables
    public static final WidgetFactory2<Tree> TREE =
            new WidgetFactory2<>(Tree::new, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
    public static final WidgetFactory2<Tree> TREE_WIDGET = TREE;
    public static final WidgetFactory2<Tree> RESOURCE_TREE = TREE;
    public static final WidgetFactory2<Tree> treeFactory = TREE;

    /** A table with visible column headers and grid lines. */
    public static final WidgetFactory2<Table> TABLE = new WidgetFactory2<>(Table::new,
            SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL, WidgetFactory2::showTableLines);
    /**
     * TABLE and CHECKBOX_TABLE share the showTableLines setup step, which create runs after
     * construction.
     */
    public static final WidgetFactory2<Table> TABLE_FACTORY = TABLE;
    public static final WidgetFactory2<Table> tableFactory = TABLE;
    public static final WidgetFactory2<Table> windowsTableFactory = TABLE;

    /** A table with a check box in front of each row. */
    public static final WidgetFactory2<Table> CHECKBOX_TABLE = new WidgetFactory2<>(Table::new,
            SWT.CHECK | SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL,
            WidgetFactory2::showTableLines);
    // endregion

    /** Disabled-looking copies of images, by original; both directions so a copy is not greyed twice. */
    private static final Map<Image, Image> DISABLED_IMAGES = new HashMap<>();

    /**
     * Called with the parent and the style. A constructor reference such as Text::new fits because
     * the Integer is unboxed to the int parameter.
     */
    private final BiFunction<Composite, Integer, T> constructor;
    private final int style;
    /**
     * Optional step run on each new widget. It is null, meaning none, for every factory built with
     * the two-argument constructor.
     */
    private final Consumer<T> setup;

    private WidgetFactory2(BiFunction<Composite, Integer, T> constructor, int style) {
        this(constructor, style, null);
    }

    private WidgetFactory2(BiFunction<Composite, Integer, T> constructor, int style, Consumer<T> setup) {
        this.constructor = constructor;
        this.style = style;
        this.setup = setup;
    }

    /** Creates the widget in the given parent. */
    public T create(Composite parent) {
        T widget = constructor.apply(parent, style);
        // Setup runs only once the widget exists, since header and line visibility are set on the
        // constructed Table.
        if (setup != null) {
            setup.accept(widget);
        }
        return widget;
    }

    /**
     * These named variants all forward to create and don't check the widget kind:
     * TABLE.createToolBar(parent) returns a Table.
     */
    public T createToolBar(Composite parent) { return create(parent); }

    public T getToolBar(Composite parent) { return create(parent); }

    public T createTree(Composite parent) { return create(parent); }

    public T createTable(Composite parent) { return create(parent); }

    public T createCombo(Composite parent) { return create(parent); }

    /**
     * Returns a greyed copy of the image (for platforms that don't grey a disabled tool item's image); the copy
     * is made once per image (the images are the long-lived registry icons). A copy given back returns itself.
     */
    public static Image createDisabledImage(Image image) {
        // A greyed copy passed back in is found among the map's values and returned as is, so it
        // is never greyed a second time. This check scans all values.
        if (DISABLED_IMAGES.containsValue(image)) {
            return image;
        }
        Image disabled = DISABLED_IMAGES.get(image);
        // A copy is remade when none is cached or the cached one was disposed. Otherwise the same
        // Image comes back on every call: icon A gives copy B the first time and B again later.
        if (disabled == null || disabled.isDisposed()) {
            // IMAGE_DISABLE builds the greyed look from the original, on the original's device.
            disabled = new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);
            DISABLED_IMAGES.put(image, disabled);
        }
        return disabled;
    }

    /**
     * Setup step of the two table factories: shows column headers and grid lines.
     */
    private static void showTableLines(Table table) {
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }
}
