package t3.utils.time;

/** TODO saved-queries */
public class DateFormatter {
}
