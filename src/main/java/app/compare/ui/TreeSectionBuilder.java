package app.compare.ui;

/* SKELETON */
public class TreeSectionBuilder {
}
