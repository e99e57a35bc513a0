package t3.eldanex.gui.sqltab;

/** TODO */
public class SqlTabType {
}
