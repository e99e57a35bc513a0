/*
 * Declares the fixed set of font identifiers used across the GUI. The constants carry no fields or
 * methods, so any font data for a key lives outside this enum. Adding a constant in the middle
 * shifts the ordinals of those after it, which matters to any code that relies on ordinal values
 * rather than names.
 */
package app.utils.gui;

/**
 * Names of the application's fonts. {@link FontSettings} holds each key's font data (defaults and user
 * overrides) and hands out the fonts through a JFace FontRegistry per display.
 */
public enum FontKey {
    /** Monospace font of the code and JSON editors; the user may override it. */
    EDITOR_FONT,
    INLINE_HELP_EXAMPLE_CODE_FONT,
    EXPLAIN_RENDERING_FONT,
    DIALOG_TITLE_MAIN_FONT,
    DIALOG_TITLE_DESCRIPTION_FONT,
    BOTTOM_TOOLBAR_LABEL_FONT,
    DIALOG_ERROR_MESSAGE_FONT,
    RADIO_BUTTON_MAIN_FONT,
    RADIO_BUTTON_DESCRIPTION_FONT,
    RADIO_BUTTON_LINK_FONT,
    RESTART_REQUIRED_LABEL_FONT,
    DISMISSIBLE_DIALOG_TITLE_FONT,
    DISMISSIBLE_DIALOG_SWITCHER_FONT,
    DISMISSIBLE_DIALOG_MAIN_FONT,
    SPECIAL_INFO_MESSAGE_FONT,
    DIALOG_SWITCH_TO_FREE_TITLE_FONT,
    IN_APP_REGISTRATION_DIALOG_TITLE_FONT,
    SIDEBAR_TAB_FONT,
    HIGHLIGHT_TITLE,
    PREFERENCES_USER_PROFILE_SUBTITLE,
    ELDEREX_EMAIL_FONT
}
