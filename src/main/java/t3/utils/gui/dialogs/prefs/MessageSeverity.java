/*
 * Severity levels, each carrying an icon key and three colours used by InfoLabelSection:
 * background for the banner, foreground for its border, and text colour for the message.
 */
package t3.utils.gui.dialogs.prefs;

import org.eclipse.swt.graphics.Color;

import t3.utils.gui.icons.IconKey;

/**
 * How serious a shown message is (information, warning, error), with the icon and the colours of
 * its banner: background, border and text.
 */
public enum MessageSeverity {
    /**
     * The colours are created once per constant and shared by every banner, so callers must not
     * dispose them.
     */
    INFO(IconKey.Info, new Color(229, 241, 251), new Color(153, 201, 239), new Color(0, 59, 109)),
    WARNING(IconKey.Warning, new Color(255, 244, 206), new Color(240, 190, 60), new Color(102, 77, 3)),
    ERROR(IconKey.Error, new Color(253, 231, 233), new Color(232, 120, 128), new Color(164, 38, 44));

    private final IconKey icon;
    private final Color backgroundColor;
    private final Color foregroundColor;
    private final Color textColor;

    MessageSeverity(IconKey icon, Color backgroundColor, Color foregroundColor, Color textColor) {
        this.icon = icon;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.textColor = textColor;
    }

    /**
     * Turned into an image through IconRegistry.getImage by InfoLabelSection.
     */
    public IconKey getIcon() {
        return icon;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The colour of the banner's border.
     */
    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getTextColor() {
        return textColor;
    }
}
