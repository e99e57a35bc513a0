package t3.utils.export.model;

/** SKEL-IMPORT */
public abstract class ImportItem {
}
