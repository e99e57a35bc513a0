/*
 * Holds references to the six copy, paste, export and import menu items, set once in the
 * constructor and read back through getters; nothing here checks or changes them, so any item may
 * be null as passed in.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.MenuItem;

import app.utils.gui.AcceleratorWidget;

/**
 * The Database menu's copy/paste group. Items are null when copying tree items is not licensed.
 */
final class CopyPasteItems {

    /**
     * The only entry of AcceleratorWidget type, unlike the plain menu items below.
     */
    private final AcceleratorWidget copyConnectionItem;
    private final MenuItem copyAllItem;
    private final MenuItem pasteItem;
    private final MenuItem pasteCollectionItem;
    private final MenuItem exportItem;
    private final MenuItem importItem;

    CopyPasteItems(AcceleratorWidget copyConnectionItem, MenuItem copyAllItem, MenuItem pasteItem,
            MenuItem pasteCollectionItem, MenuItem exportItem, MenuItem importItem) {
        this.copyConnectionItem = copyConnectionItem;
        this.copyAllItem = copyAllItem;
        this.pasteItem = pasteItem;
        this.pasteCollectionItem = pasteCollectionItem;
        this.exportItem = exportItem;
        this.importItem = importItem;
    }

    AcceleratorWidget getCopyConnectionItem() {
        return copyConnectionItem;
    }

    MenuItem getCopyAllItem() {
        return copyAllItem;
    }

    /**
     * Callers check for null before use, since the holder stores whatever it was given.
     */
    MenuItem getPasteItem() {
        return pasteItem;
    }

    MenuItem getPasteCollectionItem() {
        return pasteCollectionItem;
    }

    MenuItem getExportItem() {
        return exportItem;
    }

    MenuItem getImportItem() {
        return importItem;
    }
}
