package app.searchindex;

import t3.utils.gui.icons.IconKey;

/**
 * One section of the search-index editor. Each value defines the section's
 * header icon, title and description. {@link #NAME} has no header.
 */
enum SearchSection
{
  /**
   * NAME has no icon, title or description, so hasHeader is false only for it.
   */
  NAME(null, null, null),
  AUTO_EMBED_FIELDS(IconKey.Document, "AutoEmbed fields", "Define one or more fields to embed as vectors"),
  ADVANCED_SETTINGS(IconKey.CogWheel, "Advanced settings", "Optional parameters for the embedding model"),
  FILTER_FIELDS(IconKey.FilterColor, "Filter fields", "Optionally index values to pre-filter your data."),
  INDEX_JSON(IconKey.Document, "Index definition (JSON)", "This is the generated index definition.");

  private final IconKey icon;
  private final String title;
  private final String description;

  private SearchSection(IconKey icon, String title, String description)
  {
    this.icon = icon;
    this.title = title;
    this.description = description;
  }

  IconKey getIcon()
  {
    return icon;
  }

  String getTitle()
  {
    return title;
  }

  String getDescription()
  {
    return description;
  }

  /**
   * Only the title decides this. A section with a title but no icon still has a header.
   */
  boolean hasHeader()
  {
    return title != null;
  }
}
