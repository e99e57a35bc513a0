package app.utils.gui;

/** SKELETON */
public enum SpinnerStyle {
}
