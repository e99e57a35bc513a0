package t3.utils.dates;

/** TODO saved-queries */
public class DateUtils {
}
