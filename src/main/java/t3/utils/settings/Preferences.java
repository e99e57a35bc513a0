package t3.utils.settings;

/** SKELETON */
public class Preferences {
}
