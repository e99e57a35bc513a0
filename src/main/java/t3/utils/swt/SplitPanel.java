package t3.utils.swt;

/** TODO */
public class SplitPanel {
}
