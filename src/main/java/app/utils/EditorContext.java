package app.utils;

/* SKELETON */
public class EditorContext {
}
