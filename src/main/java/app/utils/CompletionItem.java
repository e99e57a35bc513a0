/*
 * Immutable completion candidate whose constructors all chain to the eleven-argument one, which
 * fills defaults for name, kind and shell set; signature, template, documentation, operator info,
 * version bounds and suppliers may stay null. The suppliers are called on every getQualifiedName
 * or getLabel call, not cached, and a null result falls back to the plain name. Equality and hash
 * code use only name and kind, so items that differ in other fields collapse into one in a set or
 * map.
 */
package app.utils;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connman.version.Version;

/**
 * One completion candidate of the shell and query editors: a name with its kind ("function",
 * "collection-name", "field-key", ...), optionally a signature, an insertion template ('|' marks
 * the caret), documentation, operator info, the server and shell versions it needs, and suppliers
 * of its qualified and styled names. Items are equal when name and kind are.
 */
public class CompletionItem {

    /** The first (or last) server versions an item is available in, per shell. */
    public static final class Versions {
        private final Version version;
        /**
         * Shell-specific versions; null means that shell follows the plain server version, as the
         * getters below fall back to it.
         */
        private final Version mongoshVersion;
        private final Version mongoVersion;

        public Versions(Version version, Version mongoshVersion, Version mongoVersion) {
            this.version = version;
            this.mongoshVersion = mongoshVersion;
            this.mongoVersion = mongoVersion;
        }

        /** The server version, whatever the shell. */
        public Version getVersion() {
            return version;
        }

        public Version getMongoshVersion() {
            return mongoshVersion != null ? mongoshVersion : version;
        }

        public Version getMongoVersion() {
            return mongoVersion != null ? mongoVersion : version;
        }
    }

    private final String name;
    private final String type;
    private final String signature;
    private final String template;
    private final String documentation;
    private final String operatorInfo;
    private final Versions minVersions;
    private final Versions maxVersions;
    private final Set<ShellType> shells;
    private final Supplier<String> qualifiedNameSupplier;
    private final Supplier<StyledString> styledNameSupplier;

    public CompletionItem(String name, String type) {
        this(name, type, null);
    }

    public CompletionItem(String name, String type, String signature) {
        // Sets only name, kind and signature; the item supports every shell and has no versions,
        // template or suppliers.
        this(name, type, signature, null, null, null, null, null, null, null, null);
    }

    public CompletionItem(String name, String type, Supplier<String> qualifiedNameSupplier,
                          Supplier<StyledString> styledNameSupplier) {
        this(name, type, null, null, null, null, null, null, null, qualifiedNameSupplier, styledNameSupplier);
    }

    public CompletionItem(String name, String type, String signature, String template, String documentation,
                          String operatorInfo, Versions minVersions, Versions maxVersions, Set<ShellType> shells,
                          Supplier<String> qualifiedNameSupplier, Supplier<StyledString> styledNameSupplier) {
        // Null name and kind become "" and "unknown", so equals, hashCode and toString never meet
        // null.
        this.name = name == null ? "" : name;
        this.type = type == null ? "unknown" : type;
        this.signature = signature;
        this.template = template;
        this.documentation = documentation;
        this.operatorInfo = operatorInfo;
        this.minVersions = minVersions;
        this.maxVersions = maxVersions;
        // Null or empty means every shell; otherwise the set is copied into an EnumSet of its own,
        // so later changes to the caller's set don't reach this item.
        this.shells = shells == null || shells.isEmpty() ? EnumSet.allOf(ShellType.class) : EnumSet.copyOf(shells);
        this.qualifiedNameSupplier = qualifiedNameSupplier;
        this.styledNameSupplier = styledNameSupplier;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }

    public String getTemplate() {
        return template;
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getOperatorInfo() {
        return operatorInfo;
    }

    public Versions getMinVersions() {
        return minVersions;
    }

    public Versions getMaxVersions() {
        return maxVersions;
    }

    /** Whether the item exists in the shell kind. */
    public boolean supports(ShellType shell) {
        // A null shell counts as supported, so callers that don't know the shell see every item.
        return shell == null || shells.contains(shell);
    }

    public Supplier<String> getQualifiedNameSupplier() {
        return qualifiedNameSupplier;
    }

    public Supplier<StyledString> getStyledNameSupplier() {
        return styledNameSupplier;
    }

    /** The qualified name (e.g. with the connection's database), or the plain name. */
    public String getQualifiedName() {
        String qualified = qualifiedNameSupplier == null ? null : qualifiedNameSupplier.get();
        return qualified == null ? name : qualified;
    }

    /** The label shown in proposal lists: the styled name when there is one, else the name. */
    public StyledString getLabel() {
        // Without a styled name, a new plain StyledString is built on each call.
        StyledString styled = styledNameSupplier == null ? null : styledNameSupplier.get();
        return styled != null ? styled : new StyledString(name);
    }

    @Override
    public boolean equals(Object o) {
        // Two items named "find", one of kind "function" and one "field-key", differ; two "find"
        // functions with different signatures are equal.
        return o instanceof CompletionItem other && name.equals(other.name) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal items share a hash code.
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
