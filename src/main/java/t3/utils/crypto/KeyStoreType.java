/*
 * Tags each CryptoKey with how it was made; getType exposes the tag.
 */
package t3.utils.crypto;

/**
 * Where the key that protects stored passwords comes from: the default key kept by the program,
 * or a private key derived from the user's master password.
 */
public enum KeyStoreType {
    DefaultKeyStore,
    PrivateKeyStore
}
