/*
 * Models a completion chain as linked contexts, each pointing to the one before it, and turns a
 * chain into the key its members are looked up under. isResolved and getResolvedName recurse up
 * the parent links. toKey uses them for a chain of plain names and otherwise marks calls and index
 * accesses link by link.
 */
package t3.utils.completion;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one link of an expression chain stands for when completing: its name, how it is reached,
 * the types its value may have ("database", "collection", "query-cursor"...) and the link before
 * it. A chain of plain names (e.g. {@code db.users}) is resolved: it can be sent to the shell as it
 * is.
 */
public class ParseContext {

    private final String name;
    private final CompletionContextKind kind;
    private final Set<String> types;
    private final ParseContext parent;

    public ParseContext(String name, CompletionContextKind kind, Set<String> types, ParseContext parent) {
        this.name = name;
        this.kind = kind;
        // Copies into an insertion-ordered set wrapped read-only, so later changes to the caller's
        // set are not seen; null becomes an empty set.
        this.types = types == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(types));
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public CompletionContextKind getKind() {
        return kind;
    }

    public Set<String> getTypes() {
        return types;
    }

    public ParseContext getParent() {
        return parent;
    }

    /** True when the chain up to here is made of plain names only. */
    public boolean isResolved() {
        // Every link up to the root must be an Identifier; one call or index access anywhere
        // before makes the whole chain unresolved.
        return kind == CompletionContextKind.Identifier && (parent == null || parent.isResolved());
    }

    /** The dotted chain of names, e.g. {@code db.users}. */
    public String getResolvedName() {
        return parent == null ? name : parent.getResolvedName() + "." + name;
    }

    /**
     * The key the members of the context are listed under: "" before the first link, the dotted
     * names of a resolved chain, else the chain with its calls and accesses marked.
     */
    public static String toKey(ParseContext context) {
        if (context == null) {
            return "";
        }
        if (context.isResolved()) {
            return context.getResolvedName();
        }
        // Example: db (Identifier), then getCollection (a call kind), then find (Identifier) gives
        // db.getCollection().find. find's parent is unresolved, but db alone is resolved and keeps
        // its plain name. An index access named 0 would show as [0].
        String own = switch (context.kind) {
            case Identifier -> context.name;
            case MemberIndexAccess -> "[" + context.name + "]";
            default -> context.name + "()";
        };
        return context.parent == null ? own : toKey(context.parent) + "." + own;
    }

    @Override
    public String toString() {
        // Prints the key followed by the type set, e.g. db.users[collection].
        return toKey(this) + types;
    }
}
