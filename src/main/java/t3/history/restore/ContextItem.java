package t3.history.restore;

/* SKELETON */
public class ContextItem {
}
