package t3.eldanex.gui.stats;

/** TODO */
public class TableStatsFactory {
}
