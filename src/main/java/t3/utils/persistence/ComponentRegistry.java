package t3.utils.persistence;

/** SKELETON */
public class ComponentRegistry {
}
