package t3.utils.input;

/* SKELETON */
public class ContextItem {
}
