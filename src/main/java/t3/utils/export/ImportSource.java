package t3.utils.export;

/** SKEL-IMPORT */
public abstract class ImportSource {
}
