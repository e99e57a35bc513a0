package t3.utils.progress.registry;

/** TODO */
public class ProgressRegistry {
}
