package t3.utils.sqlexport;

/** TODO */
public class SqlExport {
}
