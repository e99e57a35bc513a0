package t3.utils.viewers;

/** SKEL-IMPORT */
public interface ValueUpdater {
}
