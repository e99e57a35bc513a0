package t3.utils.export.preview;

/** SKEL-IMPORT */
public class PreviewTable {
}
