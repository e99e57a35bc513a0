package t3.eldanex.mongodb.contentassist;

/* SKELETON */
public class ContextItem {
}
