package t3.eldanex.gui.currentops;

/** TODO */
public class CurrentOpsTab {
}
