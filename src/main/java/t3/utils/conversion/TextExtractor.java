package t3.utils.conversion;

/* SKELETON */
public class TextExtractor {
}
