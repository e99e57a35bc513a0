package t3.utils.collectionview;

/* SKELETON */
public class TableEditorPage {
}
