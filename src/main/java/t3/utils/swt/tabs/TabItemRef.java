package t3.utils.swt.tabs;

/** SKEL-IMPORT */
public class TabItemRef {
}
