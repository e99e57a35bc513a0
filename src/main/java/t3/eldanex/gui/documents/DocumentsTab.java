package t3.eldanex.gui.documents;

/** TODO */
public class DocumentsTab {
}
