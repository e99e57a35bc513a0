package t3.utils.export.units;

/** SKEL-IMPORT */
public class ImportUnit {
}
