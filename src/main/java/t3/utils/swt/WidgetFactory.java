package t3.utils.swt;

/** placeholder */
public class WidgetFactory {
}
