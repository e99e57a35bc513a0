package t3.utils.transfer.copy.steps;

/** TODO */
public class CopyTask {
}
