package app.utils.connman;

/* SKELETON */
public class EditorContext {
}
