/*
 * Callback a toolbar owner implements to react when its single button is pressed.
 */
package app.utils.docsview;

/**
 * A toolbar owner that reacts to its button.
 */
public interface DocsToolbar {

  void onButtonSelected();
}
