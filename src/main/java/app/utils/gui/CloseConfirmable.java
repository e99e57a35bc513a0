package app.utils.gui;

/** SKEL-IMPORT */
public interface CloseConfirmable {
}
