package t3.utils.data.preview.runner;

/** SKEL-IMPORT */
public class PreviewCallback {
}
