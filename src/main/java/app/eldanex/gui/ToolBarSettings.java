/*
 * Keeps the global toolbar's look in two static fields shared by every reader, starting with large
 * icons and labels shown. The setters update these fields, and all of them except applyIconSize
 * save to AppSettings at once. Labels stay visible whenever icons are hidden, so the toolbar
 * always has something to show.
 */
package app.eldanex.gui;

import static app.eldanex.gui.IconSize.NO_ICONS;

import t3.utils.settings.AppSettings;

/**
 * The global toolbar's look: icon size and whether labels are shown. Changes made by the user are
 * saved in the settings; applied sizes (fixed by the edition) are not.
 */
final class ToolBarSettings {

    static IconSize iconSize = IconSize.LARGE_ICONS;
    static boolean showLabels = true;

    private ToolBarSettings() {
    }

    static boolean isIconsHidden() {
        return iconSize == NO_ICONS;
    }

    static boolean isLabelsShown() {
        // Labels count as shown while icons are hidden, even when showLabels itself is false.
        return showLabels || isIconsHidden();
    }

    /** Hiding the icons is not offered while the labels are hidden, or the toolbar would be empty. */
    static boolean isNoIconsBlocked() {
        return !showLabels;
    }

    /** The toolbar's height hint: the default height (-1) while icons are shown, a text line otherwise. */
    static int getHeightHint() {
        return isIconsHidden() ? t3.utils.swt.SwtUtils.scaleY(24) : -1;
    }

    /** Uses the size without saving it; with force, labels are shown as well. */
    static void applyIconSize(IconSize size, boolean force) {
        iconSize = size;
        if (force) {
            showLabels = true;
        }
    }

    /** Uses the size and saves it for the next start. */
    static void storeIconSize(IconSize size) {
        iconSize = size;
        if (size == NO_ICONS) {
            showLabels = true;
        }
        AppSettings.instance().setSavedIconSize(size.getSize());
        AppSettings.instance().save();
    }

    static void setShowLabels(boolean show) {
        // Turning labels off is ignored while icons are hidden: passing false with NO_ICONS still
        // stores true.
        showLabels = show || isIconsHidden();
        AppSettings.instance().setSavedShowLabels(showLabels);
        AppSettings.instance().save();
    }
}
