/*
 * Names two AES cipher modes, each paired with the JCE transformation string that
 * getTransformation returns.
 */
package t3.utils.security;

/**
 * The cipher that protects stored passwords and saved execution states. AES_CBC is the old
 * scheme; settings still on it are moved to AES_GCM at start.
 */
public enum EncryptionAlgorithm {
    AES_CBC("AES/CBC/PKCS5Padding"),
    /**
     * GCM needs no block padding, so the padding part of its transformation is NoPadding.
     */
    AES_GCM("AES/GCM/NoPadding");

    private final String transformation;

    EncryptionAlgorithm(String transformation) {
        this.transformation = transformation;
    }

    /**
     * The JCE transformation name, e.g. "AES/GCM/NoPadding".
     */
    public String getTransformation() {
        return transformation;
    }
}
