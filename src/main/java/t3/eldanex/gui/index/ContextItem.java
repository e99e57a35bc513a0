package t3.eldanex.gui.index;

/* SKELETON */
public class ContextItem {
}
