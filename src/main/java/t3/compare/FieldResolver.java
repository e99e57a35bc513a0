/*
 * Compares the two field trees of a matched document pair and stores a sync state on every field
 * and on both roots. resolveFields starts a recursive walk in resolveChildren, which pairs
 * children by name and asks isCompared and hasComparedDescendant whether a path counts under the
 * field mode and the extra exclusions. It recurses into containers of the same kind and compares
 * leaves with DocumentComparator. The options are only read, and null options mean every field is
 * compared and nulls are kept.
 */
package t3.compare;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.evnorio.DiffRowBase;
import app.evnorio.FieldFilters;
import app.utils.document.ArrayField;
import app.utils.document.CompositeField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import app.utils.document.SyncState;
import t3.compare.model.FieldMode;
import t3.utils.bson.compare.DocumentComparator;

/**
 * Walks the field trees of a matched document pair and marks every field with its sync state: identical,
 * differing, or present on one side only. Fields left out by the comparison options count as identical.
 */
public class FieldResolver {

    private final DiffRowBase options;

    public FieldResolver(DiffRowBase options) {
        this.options = options;
    }

    /**
     * Marks both trees; the roots end up IDENTICAL when no compared field differs, DIFFERING otherwise.
     *
     * @param excluded fields left out of this comparison besides those the options leave out; may be null
     */
    public void resolveFields(FieldNode source, FieldNode target, FieldFilters excluded) {
        // The roots are marked only after all children, because their state depends on whether any
        // counted child differs.
        boolean same = resolveChildren(source, target, excluded);
        source.setComparison2(same ? SyncState.IDENTICAL : SyncState.DIFFERING);
        target.setComparison2(same ? SyncState.IDENTICAL : SyncState.DIFFERING);
    }

    private boolean resolveChildren(FieldNode source, FieldNode target, FieldFilters excluded) {
        boolean same = true;
        // Insertion order puts the source's field order first and then the names found only in the
        // target; a name present on both sides is visited once.
        Set<String> names = new LinkedHashSet<>();
        for (FieldNode child : (List<FieldNode>) source.getChildren()) {
            names.add(child.getName());
        }
        for (FieldNode child : (List<FieldNode>) target.getChildren()) {
            names.add(child.getName());
        }
        for (String name : names) {
            FieldNode s = source.getChild(name);
            FieldNode t = target.getChild(name);
            // At least one side holds the name, so one of the two nodes is non-null here. The path
            // is taken before nulls are dropped, so a null-valued field is still judged by its own
            // path.
            String path = s != null ? s.getPath() : t.getPath();
            boolean compared = isCompared(path, excluded);
            // With treatNullAsMissing, a null-valued field counts as absent: null against a
            // missing field is skipped, and null against a value becomes one-sided.
            if (s != null && options != null && options.treatNullAsMissing() && s.getValue() == null) {
                s = null;
            }
            if (t != null && options != null && options.treatNullAsMissing() && t.getValue() == null) {
                t = null;
            }
            if (s == null && t == null) {
                continue;
            }
            // A field that isn't compared itself but leads to a compared field still counts, so a
            // missing parent of a chosen field makes the pair differ.
            boolean counted = compared || hasComparedDescendant(path);
            if (s == null) {
                // One-sided fields that don't count are marked IDENTICAL and leave the overall
                // result unchanged.
                t.setComparison(counted ? SyncState.TARGET_ONLY_TARGET_SIDE : SyncState.IDENTICAL);
                same &= !counted;
            } else if (t == null) {
                s.setComparison(counted ? SyncState.SOURCE_ONLY_SOURCE_SIDE : SyncState.IDENTICAL);
                same &= !counted;
            } else {
                // Each node is linked to its counterpart on the other side.
                s.setOwner(t);
                t.setOwner(s);
                boolean fieldSame;
                // Fields outside the comparison are marked identical on both sides and left
                // without recursing into them.
                if (!compared && !hasComparedDescendant(path)) {
                    s.setComparison(SyncState.IDENTICAL);
                    t.setComparison(SyncState.IDENTICAL);
                    continue;
                } else if (isContainer(s) && isContainer(t) && (s instanceof ArrayField) == (t instanceof ArrayField)) {
                    fieldSame = resolveChildren(s, t, excluded);
                } else {
                    // The ternary binds last: equal field types, or two numeric values such as an
                    // int against a double, go to DocumentComparator with the options, and any
                    // other type mismatch is a difference.
                    fieldSame = s.getFieldType() == t.getFieldType() || numeric(s) && numeric(t)
                            ? DocumentComparator.valuesEqual(plain(s), plain(t), options)
                            : false;
                    // A node reached only through a compared descendant doesn't count its own
                    // value, so it is taken as equal.
                    if (!compared) {
                        fieldSame = true;
                    }
                }
                s.setComparison2(fieldSame ? SyncState.IDENTICAL : SyncState.DIFFERING_SOURCE_SIDE);
                t.setComparison2(fieldSame ? SyncState.IDENTICAL : SyncState.DIFFERING_TARGET_SIDE);
                same &= fieldSame;
            }
        }
        return same;
    }

    private static boolean isContainer(FieldNode node) {
        return node instanceof CompositeField;
    }

    private static boolean numeric(FieldNode node) {
        return node.getValue() instanceof Number || node.getValue() instanceof org.bson.types.Decimal128;
    }

    /** The plain BSON value of a leaf, or of a whole sub-tree when one side is a container and the other not. */
    private static Object plain(FieldNode node) {
        // Containers are turned into whole BSON values through CommandBuilder, so that a container
        // can be compared with a leaf.
        if (node instanceof ArrayField) {
            return t3.utils.command.CommandBuilder.arrayToValue((ArrayField) node);
        }
        if (node instanceof ObjectField) {
            return t3.utils.command.CommandBuilder.toDocument((ObjectField) node);
        }
        return node.getValue();
    }

    private boolean isCompared(String path, FieldFilters excluded) {
        // Exclusions passed in take precedence over every mode.
        if (excluded != null && !excluded.isEmpty() && excluded.matchesPath(path)) {
            return false;
        }
        // Null options or a null mode compare everything, the same as ALL_FIELDS.
        if (options == null || options.mode() == null || options.mode() == FieldMode.ALL_FIELDS) {
            return true;
        }
        if (options.mode() == FieldMode.IGNORE_FIELDS) {
            // A field is skipped when it or any of its ancestors is listed, so ignoring "address"
            // also ignores "address.city".
            return options.ignoredFields() == null || !matchesSelfOrAncestor(options.ignoredFields(), path);
        }
        // In specific-fields mode a field counts when it or an ancestor is chosen; a null list
        // means nothing is compared.
        return options.specificFields() != null && matchesSelfOrAncestor(options.specificFields(), path);
    }

    /** With specific fields, a parent of a compared field must be walked although it is not compared itself. */
    private boolean hasComparedDescendant(String path) {
        if (options == null || options.mode() != FieldMode.SPECIFIC_FIELDS || options.specificFields() == null) {
            return false;
        }
        for (Object filter : options.specificFields()) {
            String name = ((app.evnorio.FieldFilter) filter).fieldName;
            // Example: the filter "address.city" with path "address" matches through startsWith,
            // and contains also finds the path as a middle segment, as in "a.address.city". The
            // added dots keep "address" from matching "addresses.x".
            if (name != null && (name.startsWith(path + ".") || name.contains("." + path + "."))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSelfOrAncestor(FieldFilters filters, String path) {
        List<String> candidates = new ArrayList<>();
        String current = path;
        candidates.add(current);
        int dot;
        // Example: "a.b.c" gives the candidates "a.b.c", "a.b" and "a".
        while ((dot = current.lastIndexOf('.')) > 0) {
            current = current.substring(0, dot);
            candidates.add(current);
        }
        for (String candidate : candidates) {
            if (filters.matchesPath(candidate)) {
                return true;
            }
        }
        return false;
    }
}
