package t3.utils.viewactions;

/* SKELETON */
public class TreeSectionBuilder {
}
