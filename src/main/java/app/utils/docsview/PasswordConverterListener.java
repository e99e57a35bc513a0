package app.utils.docsview;

/* SKELETON */
public class PasswordConverterListener {
}
