package t3.tools.view;

/**
 * Implemented by the views of tools that open in a tab of their own; the main window gives them the
 * plain tab menus.
 */
public interface ToolView {
}
