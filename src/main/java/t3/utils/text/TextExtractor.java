package t3.utils.text;

/* SKELETON */
public class TextExtractor {
}
