package app.utils.gui;

/** TODO */
public class Tooltip {
}
