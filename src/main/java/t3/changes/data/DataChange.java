package t3.changes.data;

/** TODO */
public class DataChange {
}
