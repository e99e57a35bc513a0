package t3.eldanex.gui.index;

/** TODO */
public class IndexTab {
}
