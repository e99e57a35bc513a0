package app.eldanex.gui;

import app.utils.gui.AcceleratorWidget;

/**
 * The Collection menu's document group (insert, update dialog, delete dialog), handed to
 * CollectionMenuListener.
 */
record DocumentMenuItems(AcceleratorWidget insertDocuments, AcceleratorWidget createUpdate,
        AcceleratorWidget createDelete) {
}
