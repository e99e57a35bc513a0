package t3.utils.time;

/** TODO */
public class TimeFormat {
}
