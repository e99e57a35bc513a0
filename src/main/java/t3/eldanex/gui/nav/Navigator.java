package t3.eldanex.gui.nav;

/** TODO */
public class Navigator {
}
