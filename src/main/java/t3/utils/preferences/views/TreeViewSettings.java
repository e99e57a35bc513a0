package t3.utils.preferences.views;

public class TreeViewSettings {
}
