package t3.utils.export.importer;

/** SKEL-IMPORT */
public class InsertionModeListener {
}
