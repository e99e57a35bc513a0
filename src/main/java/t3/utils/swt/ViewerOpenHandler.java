package t3.utils.swt;

public class ViewerOpenHandler {
}
