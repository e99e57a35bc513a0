package t3.utils.gui.dialogs.prefs;

public enum MessageSeverity {
}
