package app.lens;

/* SKELETON */
public class ContextItem {
}
