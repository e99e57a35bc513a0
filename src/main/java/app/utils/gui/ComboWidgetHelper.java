package app.utils.gui;

public class ComboWidgetHelper {
}
