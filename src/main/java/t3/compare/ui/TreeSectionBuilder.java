package t3.compare.ui;

/* SKELETON */
public class TreeSectionBuilder {
}
