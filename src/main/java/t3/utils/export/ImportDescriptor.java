/*
 * Describes the source or target of an import or export through a chain of default methods. Each
 * getter hands on to another, for example getLabel to getDescription to describe to
 * getServerName/getDatabaseName/getCollectionName, and on to getSource, getDatabase or
 * getCollection. An implementor only overrides the link it knows, and every caller further up the
 * chain picks it up. Overriding both ends of a chain means the outer override wins for callers
 * that use it.
 */
package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

/**
 * Describes the source or target chosen for an import or export: the connection, database and
 * collection it points at, how it reads as text, and what a selector line warns about (nothing
 * chosen yet, a read-only connection). Implementors override what they know, under the name they
 * use; the defaults hand on to each other and end in an empty answer.
 */
public interface ImportDescriptor {

    // text -----------------------------------------------------------------

    default String getLabel() {
        // Unless overridden, the label is the same text as describe().
        return getDescription();
    }

    default String getDescription() {
        return describe();
    }

    /** E.g. "server > database > collection". */
    default String describe() {
        // Null or blank parts are left out together with their separator. With server "local", no
        // database and collection "users" the result is "local > users"; with all three missing it
        // is "".
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {getServerName(), getDatabaseName(), getCollectionName()}) {
            if (part != null && !part.isBlank()) {
                if (text.length() > 0) {
                    text.append(" > ");
                }
                text.append(part);
            }
        }
        return text.toString();
    }

    default StyledString describeStyled() {
        return new StyledString(describe());
    }

    // location -------------------------------------------------------------

    default String getServerName() {
        // Overriding getServerName bypasses getSource, while overriding getSource reaches both
        // getServerName and getConnectionName.
        return getSource();
    }

    /** The connection (server) part of the selection. */
    default String getSource() {
        return null;
    }

    default String getConnectionName() {
        // Unless overridden, the connection name is the same as the server name.
        return getServerName();
    }

    default String getDatabaseName() {
        return getDatabase();
    }

    default String getDatabase() {
        return null;
    }

    default String getCollectionName() {
        return getCollection();
    }

    default String getCollection() {
        return null;
    }

    default String getDatabaseColor() {
        return null;
    }

    default String getCollectionColor() {
        return null;
    }

    // warnings -------------------------------------------------------------

    /** What is missing from the choice, e.g. "Select target connection"; null when nothing is. */
    default String getMissingMessage() {
        // The missing message falls back to the error message, so an implementor that only sets
        // getErrorMessage still shows a warning.
        return getErrorMessage();
    }

    default String getErrorMessage() {
        return null;
    }

    /** True when the chosen connection may not be written to. */
    default boolean isReadOnly() {
        return false;
    }
}
