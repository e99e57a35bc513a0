package app.utils.gui;

/** SKELETON */
public class ColorShades {
}
