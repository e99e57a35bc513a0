/*
 * Builds JFace styled strings from database and collection names: database parts go through the
 * shared qualifier styler, collection parts stay unstyled, and null names become empty text. The
 * short methods all forward to databaseLabel or collectionLabel, create and styledLabel join the
 * two names with a dot, and the detail methods give tooltip text. qualifierStyler makes sure a
 * colour exists in the JFace colour registry before the styler is used on the UI thread.
 */
package app.eldanex.gui;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import app.utils.connman.Connection;
import sharing.QueryResource;

/**
 * Styled labels of databases and collections for tab titles, trees, completion lists and tooltips: the database
 * name in the qualifier (grey) style, the collection name in the normal style.
 */
public final class StyledLabels {
    /**
     * Mid grey, put in the registry only when no colour is registered under the qualifier key.
     */
    private static final RGB QUALIFIER_GREY = new RGB(128, 128, 128);

    private StyledLabels() {
    }

    // region database and collection labels

    /** The database name in the qualifier style. */
    public static StyledString databaseLabel(Connection connection, String database) {
        return new StyledString(nullToEmpty(database), qualifierStyler());
    }

    /** The collection name in the normal style. */
    public static StyledString collectionLabel(Connection connection, String database, String collection) {
        return new StyledString(nullToEmpty(collection));
    }

    public static StyledString database(Connection connection, String database) {
        return databaseLabel(connection, database);
    }

    public static StyledString collection(Connection connection, String database, String collection) {
        return collectionLabel(connection, database, collection);
    }

    /** The name of a compared item's database (see {@link #databaseLabel}). */
    public static StyledString styleName(Connection connection, String database) {
        return databaseLabel(connection, database);
    }

    /** The path of a compared item inside its database (see {@link #collectionLabel}). */
    public static StyledString stylePath(Connection connection, String database, String path) {
        return collectionLabel(connection, database, path);
    }

    /** "database.collection" in one style, e.g. the side colour of a change. */
    public static StyledString styledLabel(Styler style, String database, String collection) {
        return new StyledString(nullToEmpty(database) + "." + nullToEmpty(collection), style);
    }

    /** "database.name" for a tab title, followed by the kind of object unless it is a plain collection. */
    public static StyledString create(Connection connection, String database, String name, ObjectKind kind) {
        // Example: database "shop", name "orders" and a kind labelled "view" give "shop.orders
        // (view)", with "shop" and " (view)" grey and ".orders" plain.
        StyledString label = databaseLabel(connection, database).append(".").append(nullToEmpty(name));
        // A null kind, or one with an empty label, leaves plain "database.name".
        if (kind != null && !kind.getLabel().isEmpty()) {
            label.append(" (" + kind.getLabel() + ")", qualifierStyler());
        }
        return label;
    }

    // endregion

    // region tooltip details

    /** Extra tooltip line about a saved query's database: says so when its connection no longer exists. */
    public static String databaseDetail(QueryResource target, String database) {
        // Only a null target produces text; with a target the result is null.
        return target == null ? "The connection of database " + nullToEmpty(database) + " no longer exists" : null;
    }

    /** Extra tooltip line about a saved query's collection: says so when its connection no longer exists. */
    public static String collectionDetail(QueryResource target, String database, String collection) {
        return target == null
                ? "The connection of collection " + nullToEmpty(database) + "." + nullToEmpty(collection) + " no longer exists"
                : null;
    }

    // endregion

    /** JFace's qualifier styler; its colour is registered (grey, on the UI thread) unless the theme did already. */
    private static Styler qualifierStyler() {
        // Display.getCurrent() is null off the UI thread; there the colour registry is not touched
        // and the styler is returned as is.
        if (Display.getCurrent() == null) {
            return StyledString.QUALIFIER_STYLER;
        }
        ColorRegistry colors = JFaceResources.getColorRegistry();
        // A colour already set by the theme is kept; only when none is registered is grey added,
        // so the styler, which looks its colour up under this key, has one to draw with.
        if (!colors.hasValueFor(JFacePreferences.QUALIFIER_COLOR)) {
            colors.put(JFacePreferences.QUALIFIER_COLOR, QUALIFIER_GREY);
        }
        return StyledString.QUALIFIER_STYLER;
    }

    /**
     * Lets labels be built from missing names without a check at each call; a null collection in
     * styledLabel gives "shop.", for example.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
