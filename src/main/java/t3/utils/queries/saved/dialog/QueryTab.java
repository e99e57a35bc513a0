package t3.utils.queries.saved.dialog;

/** TODO */
public enum QueryTab {
}
