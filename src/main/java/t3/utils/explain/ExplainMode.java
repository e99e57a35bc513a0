package t3.utils.explain;

/** TODO */
public enum ExplainMode {
}
