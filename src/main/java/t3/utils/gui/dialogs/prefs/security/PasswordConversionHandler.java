package t3.utils.gui.dialogs.prefs.security;

/* SKELETON */
public class PasswordConversionHandler {
}
