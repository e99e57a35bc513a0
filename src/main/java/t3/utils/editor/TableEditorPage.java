package t3.utils.editor;

/* SKELETON */
public class TableEditorPage {
}
