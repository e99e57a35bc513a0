package t3.utils.views.handles;

/** TODO */
public class TabHandle {
}
