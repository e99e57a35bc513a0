package app.utils.gui;

/** TODO */
public enum TabKind {
}
