/*
 * A MenuItem that stores its text apart from its accelerator and shows them as text, a tab, then
 * the accelerator's label. setText keeps only the part before a tab, and applyStyle rebuilds the
 * shown text from it and the current accelerator. setAccelerator with dispatch installs a
 * display-wide KeyDown filter once. onKeyDown fires Selection when the key matches, the item is
 * enabled and its shell is active, and leaves menu-bar items to SWT.
 */
package app.utils.gui;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * A menu item that shows its accelerator after its text (also in pop-up menus, where SWT shows none) and can
 * itself answer its accelerator key: pop-up and context menus get no native key bindings, so such an item
 * listens for its key while its shell is active and sends itself a selection event.
 */
public class AcceleratorWidget extends MenuItem {
    /**
     * Display data key under which all items on one display share a single blank image.
     */
    private static final String BLANK_IMAGE_KEY = AcceleratorWidget.class.getName() + ".blankImage";
    private static final int ICON_SIZE = 16;

    /**
     * The text without any accelerator suffix; getText returns it, so callers never see the tab or
     * the label.
     */
    private String baseText = "";
    /**
     * Non-null only while the display filter is installed, which keeps the filter from being added
     * twice.
     */
    private Listener keyFilter;

    public AcceleratorWidget(Menu menu, int style) {
        super(menu, style);
    }

    /** An item placed at the index of the menu. */
    public AcceleratorWidget(Menu menu, int style, int index) {
        super(menu, style, index);
    }

    /**
     * SWT's checkSubclass throws for subclasses of its widgets, so this empty override is what
     * allows the class to be instantiated.
     */
    @Override
    protected void checkSubclass() {
        // subclassing MenuItem is allowed here: only the accelerator handling is added
    }

    // region factories

    /** Adds a push item with the text to the menu; the listener receives its selection events. */
    public static AcceleratorWidget create(String text, Menu menu, Listener onSelection) {
        AcceleratorWidget item = new AcceleratorWidget(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, onSelection);
        return item;
    }

    /**
     * addItem, createMenuItem and addMenuItem all delegate to create and behave the same.
     */
    public static AcceleratorWidget addItem(String text, Menu menu, Listener onSelection) {
        return create(text, menu, onSelection);
    }

    public static AcceleratorWidget createMenuItem(String text, Menu menu, Listener onSelection) {
        return create(text, menu, onSelection);
    }

    public static AcceleratorWidget addMenuItem(String text, Menu menu, Listener onSelection) {
        return create(text, menu, onSelection);
    }

    // endregion

    // region text and accelerator

    /** Sets the item's text; the accelerator, if any, is shown after it. */
    @Override
    public void setText(String text) {
        // A tab marks the start of an accelerator label, so "Copy\tCtrl+C" keeps only "Copy"; the
        // label is rebuilt later from the actual accelerator.
        int tab = text == null ? -1 : text.indexOf('\t');
        baseText = text == null ? "" : tab >= 0 ? text.substring(0, tab) : text;
        applyStyle();
    }

    /** The item's text without the accelerator. */
    @Override
    public String getText() {
        return baseText;
    }

    @Override
    public void setAccelerator(int accelerator) {
        super.setAccelerator(accelerator);
        applyStyle();
    }

    /**
     * Sets the accelerator; with {@code dispatch} the item also answers the key itself while its shell is
     * active and it is not in the shell's menu bar (whose accelerators work natively).
     */
    public void setAccelerator(int accelerator, boolean dispatch) {
        setAccelerator(accelerator);
        // A zero accelerator, or dispatch false, removes any installed filter, so the item stops
        // answering keys itself.
        if (dispatch && accelerator != 0) {
            installKeyFilter();
        } else {
            removeKeyFilter();
        }
    }

    /** Shows the text followed by the accelerator's label, e.g. "Drop index\tDel". */
    /** Finishes the item: applies the style and returns it. */
    public AcceleratorWidget build() {
        applyStyle();
        return this;
    }

    public void applyStyle() {
        // A disposed item is left alone, because setting text on a disposed widget throws.
        if (isDisposed()) {
            return;
        }
        int accelerator = getAccelerator();
        // With no accelerator the bare text is shown; otherwise a tab and the accelerator's text
        // form are appended.
        String shown = accelerator == 0 ? baseText : baseText + '\t' + LegacyActionTools.convertAccelerator(accelerator);
        super.setText(shown);
    }

    // endregion

    /**
     * Gives the item a blank image of icon size, so that its text lines up with the items that have an icon.
     * One image per display, disposed with the display.
     */
    public void useDefaultImage() {
        Display display = getDisplay();
        Image blank = (Image) display.getData(BLANK_IMAGE_KEY);
        if (blank == null || blank.isDisposed()) {
            // The provider form lets SWT request the image at every zoom it needs, via
            // blankImageData.
            blank = new Image(display, AcceleratorWidget::blankImageData);
            Image created = blank;
            display.setData(BLANK_IMAGE_KEY, created);
            display.disposeExec(created::dispose);
        }
        setImage(blank);
    }

    /** A fully transparent square of icon size at the given zoom. */
    private static ImageData blankImageData(int zoom) {
        // At zoom 150 this gives 16 * 150 / 100 = 24 pixels a side; integer division rounds down,
        // so zoom 125 gives 20.
        int size = ICON_SIZE * zoom / 100;
        ImageData data = new ImageData(size, size, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        // A new byte array is all zeros, so every pixel's alpha is 0.
        data.alphaData = new byte[size * size];
        return data;
    }

    // region key dispatch

    private void installKeyFilter() {
        if (keyFilter != null) {
            return;
        }
        keyFilter = this::onKeyDown;
        // A display filter sees every KeyDown before any widget does, whichever control has focus;
        // onKeyDown narrows it to this item.
        getDisplay().addFilter(SWT.KeyDown, keyFilter);
        addListener(SWT.Dispose, e -> removeKeyFilter());
    }

    private void removeKeyFilter() {
        // Removal is skipped once the display is disposed, since the call would throw; the field
        // is cleared either way.
        if (keyFilter != null && !getDisplay().isDisposed()) {
            getDisplay().removeFilter(SWT.KeyDown, keyFilter);
        }
        keyFilter = null;
    }

    private void onKeyDown(Event event) {
        if (isDisposed() || !isEnabled() || !matches(event, getAccelerator())) {
            return;
        }
        Shell shell = getParent().getShell();
        // Only items of the active shell respond, and menu-bar items are skipped because SWT
        // already binds their accelerators.
        if (shell == null || shell.isDisposed() || shell != getDisplay().getActiveShell() || isInMenuBar(shell)) {
            return;
        }
        // Cancelling the event and setting its type to SWT.None keeps the key from reaching the
        // focused control as well.
        event.doit = false;
        event.type = SWT.None;
        notifyListeners(SWT.Selection, new Event());
    }

    private boolean isInMenuBar(Shell shell) {
        Menu menu = getParent();
        // Climbs to the top-level menu, so items in cascades under the menu bar also count as
        // menu-bar items.
        while (menu.getParentMenu() != null) {
            menu = menu.getParentMenu();
        }
        return menu == shell.getMenuBar();
    }

    private static boolean matches(Event event, int accelerator) {
        if (accelerator == 0) {
            return false;
        }
        int modifiers = accelerator & SWT.MODIFIER_MASK;
        int key = accelerator & SWT.KEY_MASK;
        // Modifiers must match exactly: Ctrl+Shift+S does not fire an item whose accelerator is
        // Ctrl+S.
        if ((event.stateMask & SWT.MODIFIER_MASK) != modifiers) {
            return false;
        }
        // Case is ignored, so an accelerator built with 'S' matches a key code of 's'.
        return Character.toLowerCase(event.keyCode) == Character.toLowerCase(key);
    }

    // endregion
}
