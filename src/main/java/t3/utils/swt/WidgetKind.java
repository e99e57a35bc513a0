package t3.utils.swt;

/** SKEL-IMPORT */
public enum WidgetKind {
}
