package t3.utils.export.tabs;

/** TODO */
public class ImportSourceTab {
}
