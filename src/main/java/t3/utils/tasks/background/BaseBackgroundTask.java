package t3.utils.tasks.background;

/** TODO */
public class BaseBackgroundTask {
}
