package app.eldanex.gui;

/** placeholder */
public class WindowHelper {
}
