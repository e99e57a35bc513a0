package t3.utils.keys;

/* SKELETON */
public class KeyMatchers {
}
