package t3.utils.info;

/** TODO */
public class InfoTab {
}
