/*
 * Wraps a checksum string, such as the URL-safe Base64 SHA-256 digest from EulaLoader.checksumOf;
 * hasValue and isValid both report only whether the string is non-null.
 */
package t3.utils.gui.eula;

import java.util.Objects;

public class EulaChecksum {

    private final String value;

    public EulaChecksum(String value) {
        this.value = value;
    }

    public boolean hasValue(){
        return value != null;
    }

    /**
     * A checksum was computed, i.e. the agreement text could be read.
     */
    public boolean isValid() {
        return hasValue();
    }

    public String getValue() {
        return value;
    }

    public String asString(){
        return value;
    }

    @Override
    public String toString() {
        return Objects.toString(value);
    }
}
