package t3.eldanex.gui.preview;

/** TODO saved-queries */
public class QueryPreviewEditor {
}
