package t3.eldanex.gui.query.tabs;

/** TODO */
public class DataTab {
}
