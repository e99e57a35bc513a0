package t3.utils.export.importer;

/** TODO */
public class CsvImportTab {
}
