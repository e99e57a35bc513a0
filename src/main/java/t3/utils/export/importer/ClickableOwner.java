package t3.utils.export.importer;

/* SKELETON */
public class ClickableOwner {
}
