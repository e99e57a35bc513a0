package t3.utils.settings.keys;

/** TODO */
public enum PrefKey {
}
