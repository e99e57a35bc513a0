package t3.utils.as.a;

/** TODO */
public class TabWorkspace {
}
