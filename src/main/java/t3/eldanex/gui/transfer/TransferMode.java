/*
 * Chooses the page titles, window title, finish condition and finish action of the transfer
 * wizard.
 */
package t3.eldanex.gui.transfer;

/**
 * What the transfer wizard does: read from another source collection, or join a related collection with a
 * $lookup stage.
 */
public enum TransferMode {
    CHANGE_SOURCE,
    LOOKUP
}
