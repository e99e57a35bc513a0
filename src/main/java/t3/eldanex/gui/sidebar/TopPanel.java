package t3.eldanex.gui.sidebar;

/** TODO */
public class TopPanel {
}
