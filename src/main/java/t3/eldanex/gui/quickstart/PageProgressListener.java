package t3.eldanex.gui.quickstart;

public class PageProgressListener {
}
