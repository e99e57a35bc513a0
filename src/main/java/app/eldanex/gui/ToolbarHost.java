package app.eldanex.gui;

/** TODO */
public interface ToolbarHost {
}
