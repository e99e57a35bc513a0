package t3.eldanex.gui.schema.wizard;

/* SKELETON */
public class TreeSectionBuilder {
}
