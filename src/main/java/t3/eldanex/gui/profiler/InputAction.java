package t3.eldanex.gui.profiler;

/* SKELETON */
public class InputAction {
}
