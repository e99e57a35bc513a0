package app.utils.gui;

/** placeholder */
public class GridLayouts {
}
