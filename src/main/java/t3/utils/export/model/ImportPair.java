package t3.utils.export.model;

/** SKEL-IMPORT */
public class ImportPair {
}
