package t3.utils.export.sqlimport;

/* SKELETON */
public class EditorFactory {
}
