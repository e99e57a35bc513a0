package app.veltavio;

/** SKEL-IMPORT */
public class SqlSchemaReader {
}
