/*
 * Wraps an optional secret char array; null and empty input both mean unset, and callers reach the
 * characters only through map.
 */
package t3.utils.security.password;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Holds a secret (password, passphrase) as a char array so it is never kept as a String; an
 * empty holder means "no password set".
 */
public final class PasswordHolder {

    private final char[] chars;

    public PasswordHolder() {
        this.chars = null;
    }

    /**
     * Keeps the given array itself (not a copy); callers pass a clone when they wipe their own.
     */
    public PasswordHolder(char[] chars) {
        // An empty array is stored as null, so new PasswordHolder(new char[0]) is unset, just like
        // the no-argument holder.
        this.chars = chars == null || chars.length == 0 ? null : chars;
    }

    public boolean isSet() {
        return chars != null;
    }

    /**
     * Applies the function to the held characters (an empty array when nothing is set).
     */
    public <R> R map(Function<char[], R> function) {
        // The held array itself is passed to the function, so a function that changes it changes
        // this holder.
        return function.apply(chars == null ? new char[0] : chars);
    }

    @Override
    public boolean equals(Object o) {
        // Compares contents, with unset treated as empty, so any two unset holders are equal.
        return o instanceof PasswordHolder other && Arrays.equals(normalized(), other.normalized());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(normalized());
    }

    private char[] normalized() {
        return chars == null ? new char[0] : chars;
    }

    @Override
    public String toString() {
        // Only reports whether a secret is set, never its characters.
        return isSet() ? "PasswordHolder[set]" : "PasswordHolder[empty]";
    }
}
