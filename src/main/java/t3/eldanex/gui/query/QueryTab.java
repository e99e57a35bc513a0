package t3.eldanex.gui.query;

/** TODO */
public class QueryTab {
}
