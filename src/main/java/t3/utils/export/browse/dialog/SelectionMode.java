package t3.utils.export.browse.dialog;

/** SKEL-IMPORT */
public enum SelectionMode {
}
