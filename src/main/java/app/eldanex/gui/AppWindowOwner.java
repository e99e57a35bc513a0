/*
 * Gives subclasses a shared, final reference to the main window.
 */
package app.eldanex.gui;

/**
 * Base of the menu builders whose item listeners reach the main window through their owner.
 */
abstract class AppWindowOwner {

    final AppWindow appWindow;

    AppWindowOwner(AppWindow appWindow) {
        this.appWindow = appWindow;
    }
}
