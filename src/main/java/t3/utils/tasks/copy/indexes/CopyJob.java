package t3.utils.tasks.copy.indexes;

/** TODO */
public class CopyJob {
}
