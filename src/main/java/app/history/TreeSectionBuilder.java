package app.history;

/* SKELETON */
public class TreeSectionBuilder {
}
