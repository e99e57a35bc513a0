package t3.utils.export.sqlimport;

/** SKEL-IMPORT */
public class PreviewToggleListener {
}
