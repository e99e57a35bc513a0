package app.utils.connman;

/* SKELETON */
public class PrivateKeyStoreListener {
}
