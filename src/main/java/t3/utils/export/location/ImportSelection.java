package t3.utils.export.location;

/** SKEL-IMPORT */
public class ImportSelection {
}
