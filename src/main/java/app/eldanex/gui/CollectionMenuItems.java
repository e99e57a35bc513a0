package app.eldanex.gui;

import app.utils.gui.AcceleratorWidget;

/**
 * The Collection menu's rename / duplicate / clear / drop group, handed to CollectionMenuListener.
 */
record CollectionMenuItems(AcceleratorWidget renameCollection, AcceleratorWidget duplicateCollection,
        AcceleratorWidget clearCollection, AcceleratorWidget dropCollection) {
}
