package t3.utils.swt;

/** TODO */
public interface SashHost {
}
