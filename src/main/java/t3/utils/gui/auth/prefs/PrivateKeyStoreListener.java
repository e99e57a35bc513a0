package t3.utils.gui.auth.prefs;

/* SKELETON */
public class PrivateKeyStoreListener {
}
