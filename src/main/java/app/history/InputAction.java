package app.history;

/* SKELETON */
public class InputAction {
}
