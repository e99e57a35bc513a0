package t3.eldanex.gui.schema;

/* SKELETON */
public class PageOptions {
}
