package t3.eldanex.gui.helpers;

/** TODO */
public class SafeCall {
}
