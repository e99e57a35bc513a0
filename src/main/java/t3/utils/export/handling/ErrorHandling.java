package t3.utils.export.handling;

/** SKEL-IMPORT */
public enum ErrorHandling {
}
