package app.utils.gui;

/** TODO saved-queries */
public class AppMenuItem {
}
