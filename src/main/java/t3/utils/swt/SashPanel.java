package t3.utils.swt;

/** TODO saved-queries */
public class SashPanel {
}
