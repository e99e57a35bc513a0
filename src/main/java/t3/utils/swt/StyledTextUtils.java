package t3.utils.swt;

/** SKELETON */
public class StyledTextUtils {
}
