package t3.eldanex.gui;

/** TODO */
public class RefreshTask {
}
