package t3.utils.export;

/* SKELETON */
public class InputAction {
}
