/*
 * A fixed list of editor sections, each carrying its header icon, title and description; a null
 * title means the section has no header, as with NAME.
 */
package app.searchindex;

import t3.utils.gui.icons.IconKey;

/**
 * The sections of the search index editor.
 */
enum SectionKind implements SectionSpec {
    /** The index name; the section shows its own label and has no header. */
    NAME(null, null, null),
    AUTO_EMBED_FIELDS(IconKey.Field, "AutoEmbed fields", "Text fields that MongoDB embeds automatically with the chosen model"),
    ADVANCED_SETTINGS(IconKey.CogWheel, "Advanced settings", "Dimensions, similarity and quantization of each embedded field"),
    FILTER_FIELDS(IconKey.FilterColor, "Filter fields", "Fields that $vectorSearch queries can pre-filter on"),
    /**
     * It has a title but no icon, so its header shows text only.
     */
    INDEX_JSON(null, "Index JSON", "The definition that is sent to the server");

    private final IconKey icon;
    private final String title;
    private final String description;

    SectionKind(IconKey icon, String title, String description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    @Override
    public boolean hasHeader() {
        // Only the title decides: a section with a title but a null icon still gets a header.
        return title != null;
    }

    @Override
    public IconKey getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
