package t3.utils.export.exporter.gui;

/** TODO */
public class ExportTab {
}
