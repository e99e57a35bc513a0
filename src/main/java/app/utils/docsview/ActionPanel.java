/*
 * Implemented by panels whose single action is started by one button.
 */
package app.utils.docsview;

/**
 * A panel with one action, started by its button.
 */
public interface ActionPanel {

  void performAction();
}
