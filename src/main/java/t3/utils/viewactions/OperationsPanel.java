package t3.utils.viewactions;

/** TODO */
public class OperationsPanel {
}
