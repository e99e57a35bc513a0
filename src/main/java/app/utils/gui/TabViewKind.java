package app.utils.gui;

/** TODO */
public enum TabViewKind {
}
