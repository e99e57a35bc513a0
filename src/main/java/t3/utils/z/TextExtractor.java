package t3.utils.z;

/* SKELETON */
public class TextExtractor {
}
