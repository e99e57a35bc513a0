package t3.utils.settings.view;

/** TODO */
public enum DocumentViewMode {
}
