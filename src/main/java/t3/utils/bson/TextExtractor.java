package t3.utils.bson;

/* SKELETON */
public class TextExtractor {
}
