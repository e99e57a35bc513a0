package t3.utils.docsview.editors;

/* SKELETON */
public class EditorFactory {
}
