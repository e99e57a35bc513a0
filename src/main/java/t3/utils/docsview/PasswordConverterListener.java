package t3.utils.docsview;

/* SKELETON */
public class PasswordConverterListener {
}
