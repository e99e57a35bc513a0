package t3.utils.operations;

/** TODO */
public enum Status {
}
