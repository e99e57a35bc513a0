package t3.utils.widgets;

/** placeholder */
public class WidgetUtils {
}
