package app.utils;

/* SKELETON */
public class JsonEditorHost {
}
