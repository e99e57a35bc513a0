package t3.utils.export;

/** TODO */
public class ExportDialog {
}
