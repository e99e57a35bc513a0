package t3.utils.swt;

/**
 * A view split by a sash whose weights are saved in its tab's state and restored with it.
 */
public interface SashHost {
}
