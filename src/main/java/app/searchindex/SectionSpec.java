/*
 * Header content of a collapsible section; SectionKind implements it, and its NAME returns null
 * for icon, title and description.
 */
package app.searchindex;

import t3.utils.gui.icons.IconKey;

/**
 * What a {@link CollapsibleSection} shows in its header: whether it has one, its icon, title and description.
 */
interface SectionSpec {

    boolean hasHeader();

    /** The icon before the title, or null. */
    IconKey getIcon();

    String getTitle();

    /** The line under the title, or null. */
    String getDescription();
}
