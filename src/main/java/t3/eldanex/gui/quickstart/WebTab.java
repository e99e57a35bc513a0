package t3.eldanex.gui.quickstart;

/** TODO */
public class WebTab {
}
