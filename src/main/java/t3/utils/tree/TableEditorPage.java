package t3.utils.tree;

/* SKELETON */
public class TableEditorPage {
}
