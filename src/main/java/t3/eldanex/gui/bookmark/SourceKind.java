/*
 * Lists the entry kinds of the query manager, each with a label, icon and resource type id.
 * fromTypeId maps a stored type id back to a kind by scanning the values in declaration order.
 */
package t3.eldanex.gui.bookmark;

import t3.eldanex.gui.aggregation.type.AggregationType;
import t3.eldanex.gui.folder.FolderType;
import t3.eldanex.gui.intellishell.ScriptType;
import t3.eldanex.gui.sql.SqlQueryType;
import t3.utils.gui.icons.IconKey;
import utils.collectionview.CollectionTypeId;

/**
 * The kinds of entries the query manager shows: the four kinds of saved queries and the kinds of
 * folders, each with its label, icon and resource type id.
 */
public enum SourceKind {
    COLLECTION("Collection query", IconKey.Query, CollectionTypeId.typeId()),
    AGGREGATION("Aggregation query", IconKey.Aggregation, AggregationType.typeId()),
    SQL("SQL query", IconKey.SQLQuery, SqlQueryType.typeId()),
    SCRIPT("IntelliShell script", IconKey.IntelliShell, ScriptType.typeId()),
    /**
     * The three folder kinds share FolderType.typeId(), so they differ only in label and icon.
     */
    FOLDER("Folder", IconKey.LocalFolder, FolderType.typeId()),
    LOCAL_FOLDER("Local folder", IconKey.LocalFolder, FolderType.typeId()),
    SHARED_FOLDER("Shared folder", IconKey.ManageAccessFolder, FolderType.typeId());

    private final String description;
    private final IconKey iconType;
    private final String typeId;

    SourceKind(String description, IconKey iconType, String typeId) {
        this.description = description;
        this.iconType = iconType;
        this.typeId = typeId;
    }

    public String getDescription() {
        return description;
    }

    public IconKey getIconType() {
        return iconType;
    }

    public String getTypeId() {
        return typeId;
    }

    /** The query kind with this type id (folders map to FOLDER), or null for an unknown id. */
    public static SourceKind fromTypeId(String typeId) {
        // The first constant with the id wins. For the folder id that is FOLDER, so LOCAL_FOLDER
        // and SHARED_FOLDER are never returned here.
        for (SourceKind kind : values()) {
            if (kind.typeId.equals(typeId)) {
                return kind;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Because toString gives the type id, string concatenation or String.valueOf yields the id
        // rather than the constant's name.
        return typeId;
    }
}
