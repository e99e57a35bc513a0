package t3.utils.gui.dialogs.prefs;

public class ProxyDetailsDialog {
}
