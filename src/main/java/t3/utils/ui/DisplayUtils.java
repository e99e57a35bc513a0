package t3.utils.ui;

/** placeholder */
public class DisplayUtils {
}
