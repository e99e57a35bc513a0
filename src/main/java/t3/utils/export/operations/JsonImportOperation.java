package t3.utils.export.operations;

/** SKEL-IMPORT */
public class JsonImportOperation {
}
