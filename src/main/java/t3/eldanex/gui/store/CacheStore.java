package t3.eldanex.gui.store;

/** TODO */
public class CacheStore {
}
