package t3.eldanex.gui.reschema;

/** TODO */
public class ReschemaTab {
}
