package app.veltavio;

/* SKELETON */
public class InputAction {
}
