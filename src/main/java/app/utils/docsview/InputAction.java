package app.utils.docsview;

/* SKELETON */
public class InputAction {
}
