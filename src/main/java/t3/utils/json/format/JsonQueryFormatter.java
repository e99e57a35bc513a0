package t3.utils.json.format;

/* SKELETON */
public class JsonQueryFormatter {
}
