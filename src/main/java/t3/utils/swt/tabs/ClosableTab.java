package t3.utils.swt.tabs;

public class ClosableTab {
}
