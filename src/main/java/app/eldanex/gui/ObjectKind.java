package app.eldanex.gui;

/** TODO */
public enum ObjectKind {
}
