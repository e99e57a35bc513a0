package t3.utils.transfer.copy;

/** TODO */
public class CopyCoordinator {
}
